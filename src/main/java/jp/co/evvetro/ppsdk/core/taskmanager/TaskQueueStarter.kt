package jp.co.evvetro.ppsdk.core.taskmanager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import android.content.Context
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask

/**
 * TaskQueue 初始化与启动
 */
internal class TaskQueueStarter(
    private val queue: TaskQueue,
    private val mode: Int,
    private val scope: CoroutineScope,
    private val context: Context,
) {
    suspend fun start() {
        // Locking on the queue uses the same monitor as pollTask and isFinished, so workers never
        // see a half-built ready or waiting list.
        synchronized(queue) {
            queue.totalCount = queue.allTasks.size
            queue.completedCount = 0
            queue.readyTasks.clear()
            queue.waitingTasks.clear()
            queue.stopped = false
            queue.mode = mode
            for (task in queue.allTasks) {
                var target: ArrayList<PP3CBaseTask>
                // Only prerequisite ids that match a task in allTasks are counted. An id with no
                // matching task does not block, so a task whose ids all miss goes straight to
                // ready. The count starts again from 0, as a stopped run may have left one.
                if (task.mPreTasks.isNotEmpty()) {
                    task.mPreTaskNum = 0
                    for (preId in task.mPreTasks) {
                        for (dep in queue.allTasks) {
                            if (dep.mTaskId == preId) {
                                task.mPreTaskNum += 1
                                break
                            }
                        }
                    }
                    if (task.mPreTaskNum > 0) {
                        target = queue.waitingTasks
                    } else {
                        task.mPreTaskNum = 0
                        target = queue.readyTasks
                    }
                } else {
                    task.mPreTaskNum = 0
                    target = queue.readyTasks
                }
                target.add(task)
            }
        }

        queue.workers?.forEach { if (!it.isCompleted) it.cancel() }
        queue.workers = null
        val newWorkers = mutableListOf<Job>()
        // 启动三个并行的工作协程
        for (i in 0 until 3) {
            newWorkers.add(scope.launch { TaskWorker(queue, context).runLoop() })
        }
        queue.workers = newWorkers

        queue.workers?.let { it.joinAll() }
    }
}
