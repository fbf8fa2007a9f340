/*
 * Holds one run's tasks, split into ready tasks and tasks waiting on prerequisites, plus the
 * counters that decide when the run is over. pollTask with a null id hands out the first ready
 * task and counts it as completed. pollTask with an id reports that task as finished, moves any
 * waiting task whose count drops to zero into ready, and returns null. pollTask locks the queue
 * object, the same monitor that @Synchronized uses for isFinished.
 */
package jp.co.evvetro.ppsdk.core.taskmanager

import kotlinx.coroutines.Job
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask

/**
 * 任务队列的运行状态
 */
internal class TaskQueue {
    val allTasks = ArrayList<PP3CBaseTask>()
    val readyTasks = ArrayList<PP3CBaseTask>()
    val waitingTasks = ArrayList<PP3CBaseTask>()
    var stopped = false
    var completedCount = 0
    var totalCount = 0
    var mode = 0
    var workers: List<Job>? = null

    @Synchronized
    fun isFinished(): Boolean {
        // completedCount grows when a task is handed out, so totalCount 3 and three polls already
        // count as finished.
        val finished = stopped || totalCount <= completedCount
        return finished
    }

    companion object {
        fun pollTask(q: TaskQueue, taskId: String?): PP3CBaseTask? {
            synchronized(q) {
                if (q.stopped) {
                    return null
                }
                var task: PP3CBaseTask? = null
                if (taskId != null) {
                    if (q.waitingTasks.size > 0) {
                        val waitIterator = q.waitingTasks.iterator()
                        while (waitIterator.hasNext()) {
                            val waitingTask = waitIterator.next()
                            for (preId in waitingTask.mPreTasks) {
                                if (preId == taskId) {
                                    // break makes each waiting task drop by at most one per
                                    // finished id.
                                    waitingTask.mPreTaskNum -= 1
                                    break
                                }
                            }
                            // A task waiting on A and B starts at 2, drops to 1 after A and moves
                            // to ready after B.
                            if (waitingTask.mPreTaskNum == 0) {
                                q.readyTasks.add(waitingTask)
                                waitIterator.remove()
                            }
                        }
                    }
                } else {
                    if (q.readyTasks.size > 0) {
                        task = q.readyTasks[0]
                        q.readyTasks.removeAt(0)
                        q.completedCount += 1
                    }
                }
                return task
            }
        }
    }
}
