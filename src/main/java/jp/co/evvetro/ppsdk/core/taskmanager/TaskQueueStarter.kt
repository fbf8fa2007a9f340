package jp.co.evvetro.ppsdk.core.taskmanager

import android.content.Context
import b9.f_2
import b9.i0_2
import b9.i_2
import b9.p0_2
import b9.s1_2
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask

/**
 * TaskQueue 初始化与启动
 */
internal class TaskQueueStarter(
    private val queue: TaskQueue,
    private val mode: Int,
    private val scope: i0_2,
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
                // ready.
                if (task.mPreTasks.isNotEmpty()) {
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
            queue.readyTasks.size
            queue.waitingTasks.size
        }

        queue.workers?.forEach { if (!it.a()) s1_2.a_2.a(it) }
        queue.workers = null
        val newWorkers = mutableListOf<p0_2>()
        // 启动三个并行的工作协程
        for (i in 0 until 3) {
            newWorkers.add(i_2.b(scope) { TaskWorker(queue, context).runLoop() })
        }
        queue.workers = newWorkers

        queue.mode
        queue.workers?.let { f_2.a(it) }
        queue.mode
    }
}
