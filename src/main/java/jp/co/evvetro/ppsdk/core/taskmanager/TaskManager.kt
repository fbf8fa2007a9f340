/*
 * Keeps a high-priority and a normal task queue and starts or stops their processing as the SDK
 * state changes. addTask files a task into one queue. updateState is synchronized and reads the
 * current SDK state: WORK, REMOTE_STOP or LOADING schedules jobs 1000 and 1001 through
 * TaskScheduler, and STOP halts both queues and cancels all work under the scheduler's tag. The
 * running flag makes each transition act once, until the opposite state arrives.
 */
package jp.co.evvetro.ppsdk.core.taskmanager

import android.os.HandlerThread
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CTaskManagerIF

/**
 * 任务管理器
 */
class TaskManager(
    private val sdkContext: PP3CSDKContextIF
) : PP3CTaskManagerIF {
    companion object {
        /**
         * Set by init, so it holds the most recently constructed manager.
         */
        var instance: TaskManager? = null
    }

    init {
        instance = this
    }

    private val scheduler = TaskScheduler(sdkContext.applicationContext)
    private var running = false
    internal val highPriorityQueue = TaskQueue()
    internal val normalQueue = TaskQueue()


    override fun addTask(task: PP3CBaseTask, highPriority: Boolean) {
        val queue = if (highPriority) highPriorityQueue else normalQueue
        if (queue.allTasks.size > 0) {
            val iter = queue.allTasks.iterator()
            while (iter.hasNext()) {
                val t = iter.next()
                // A task with the same id is removed first, so the new task replaces it and ends
                // up last in the queue.
                if (t.mTaskId == task.mTaskId) {
                    iter.remove()
                }
            }
        }
        queue.allTasks.add(task)
    }

    @Synchronized
    override fun updateState(sdkThread: HandlerThread) {
        val state = sdkContext.ppsdkStateAccessor.ppSdkState
        when (state) {
            PP3CPPSdkState.WORK, PP3CPPSdkState.REMOTE_STOP, PP3CPPSdkState.LOADING -> {
                // Repeated working states while already running schedule nothing more.
                if (!running) {
                    running = true
                    scheduler.schedule(1000)
                    scheduler.schedule(1001)
                }
            }

            PP3CPPSdkState.STOP -> {
                if (running) {
                    running = false
                    // Once stopped, pollTask returns null and isFinished reports true.
                    highPriorityQueue.stopped = true
                    for (task in highPriorityQueue.allTasks) {
                        task.mGetWorkState = true
                    }
                    normalQueue.stopped = true
                    for (task in normalQueue.allTasks) {
                        task.mGetWorkState = true
                    }
                    WorkManager.getInstance(scheduler.context).cancelAllWorkByTag(TaskScheduler.TAG)
                }
            }

            else -> {}
        }
    }

}
