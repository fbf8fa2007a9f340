/*
 * Schedules one unique periodic WorkManager job per queue mode; each run reads its mode back from
 * the input data and drives the matching TaskManager queue on the IO dispatcher until that run
 * ends.
 */
package jp.co.evvetro.ppsdk.core.taskmanager

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.concurrent.TimeUnit

/** Runs TaskManager's queues periodically through WorkManager: 1000 the high-priority queue, 1001 the other. */
class TaskScheduler(val context: Context) {
    companion object {
        const val TAG = "PP3CTaskScheduler"
        private const val KEY_MODE = "mode"
        /**
         * Fifteen minutes, the shortest period WorkManager allows.
         */
        private const val INTERVAL_MINUTES = 15L
    }

    fun schedule(mode: Int) {
        val request = PeriodicWorkRequest.Builder(QueueWorker::class.java, INTERVAL_MINUTES, TimeUnit.MINUTES)
            .setInputData(Data.Builder().putInt(KEY_MODE, mode).build())
            .addTag(TAG)
            .build()
        // KEEP leaves an existing job of the same name, such as "PP3CTaskScheduler1000",
        // untouched, so scheduling again does not restart its period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("$TAG$mode", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /** One run of a queue: its tasks in dependency order, three at a time. */
    class QueueWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
        override fun doWork(): Result {
            val manager = TaskManager.instance ?: return Result.success()
            // A missing mode reads as 1001, and any value other than 1000 selects the normal
            // queue.
            val mode = inputData.getInt(KEY_MODE, 1001)
            val queue = if (mode == 1000) manager.highPriorityQueue else manager.normalQueue
            runBlocking(Dispatchers.IO) {
                TaskQueueStarter(queue, mode, this, applicationContext).start()
            }
            return Result.success()
        }
    }
}
