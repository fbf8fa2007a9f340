package jp.co.evvetro.ppsdk.core.taskmanager

import android.content.Context
import kotlinx.coroutines.delay

/** Takes ready tasks from the queue and runs them until every task of the run is taken. */
internal class TaskWorker(private val queue: TaskQueue, private val context: Context) {
    suspend fun runLoop() {
        while (!queue.isFinished()) {
            val task = TaskQueue.pollTask(queue, null)
            if (task == null) {
                delay(WAIT_MILLIS)
                continue
            }
            try {
                task.doTask(context)
            } catch (e: Exception) {
            }
            TaskQueue.pollTask(queue, task.mTaskId)
        }
    }

    private companion object {
        const val WAIT_MILLIS = 20L
    }
}
