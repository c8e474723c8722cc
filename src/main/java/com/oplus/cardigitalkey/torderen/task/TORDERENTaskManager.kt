/*
 * Runs TorderenTask work in coroutines from getTaskWorkScope and tracks each running job in a map
 * keyed by call id, guarded by a read-write lock. executeTask registers its own job first. It then
 * either runs the task directly under a 60-second timeout or, for SYNC tasks, emits a message to a
 * shared flow and suspends until a worker resumes it. syncProcessingTasks collects that flow and
 * runs SYNC tasks one at a time. When that collector ends, every registered job is cancelled and
 * the map cleared. taskStatus is set to 1, then 2, then 3 as a task is queued, runs and completes.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.core.CallerInfo
import com.oplus.cardigitalkey.torderen.core.getTaskWorkScope
import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

/**
 * Iterating this object walks the registered TaskInfo values.
 */
object TORDERENTaskManager: Sequence<TORDERENTaskManager.TaskInfo> {

    private const val TAG = "TORDERENTaskManager"

    private data class TaskMessage(
        val context: Context,
        val coroutineScope: CoroutineScope,
        val callerInfo: CallerInfo,
        val task: TorderenTask,
        val waitContinuation: CancellableContinuation<Unit>
    )

    data class TaskInfo(
        val callerInfo: CallInfo,
        val task: TorderenTask,
        val job: Job
    )

    private val tasksById = hashMapOf<Int, TaskInfo>()
    private val tasksLock = ReentrantReadWriteLock()

    /**
     * With no replay and an unbounded extra buffer, tryEmit never has to suspend, and a message
     * reaches only collectors already subscribed. This is why syncProcessingTasks must be
     * collecting before SYNC tasks are submitted.
     */
    private val taskChannel = MutableSharedFlow<TaskMessage>(
        replay = 0,
        extraBufferCapacity = Int.MAX_VALUE,
    )

    private inline fun <R> withTasksWrite(block: HashMap<Int, TaskInfo>.() -> R): R {
        return tasksLock.write { tasksById.block() }
    }

    override fun iterator(): Iterator<TaskInfo> {
        // This reads the map without taking tasksLock.
        return tasksById.values.iterator()
    }

    private fun registerTask(callerInfo: CallerInfo, task: TorderenTask, job: Job) {
        withTasksWrite {
            val taskInfo = TaskInfo(
                callerInfo = callerInfo,
                task = task,
                job = job
            )
            // a task already registered under the same call id is cancelled
            put(
                key = callerInfo.callId,
                value = taskInfo
            )?.job?.cancel()
        }
    }

    private fun cancelAllTasks() {
        withTasksWrite {
            forEach {
                it.value.job.cancel()
            }
            clear()
            taskChannel.resetReplayCache()
        }
    }

    private fun removeTask(callerInfo: CallInfo) {
        withTasksWrite {
            val taskInfo = remove(callerInfo.callId)
            if (null != taskInfo) {
                Logger2.instance.debug(TAG, "removeTask $callerInfo")
            }
        }
    }

    fun executeTask(
        context: Context,
        callerInfo: CallerInfo,
        task: TorderenTask,
    ): Job {
        // The coroutine registers its own job, so a later task with the same call id cancels this
        // one through registerTask.
        val taskJob = getTaskWorkScope().launch {
            callerInfo.taskStatus = 1
            registerTask(callerInfo, task, coroutineContext.job)
            try {
                if (TaskType.SYNC == callerInfo.taskType) {
                    // sync tasks are run one after another by syncProcessingTasks
                    suspendCancellableCoroutine<Unit> { continuation ->
                        if (!taskChannel.tryEmit(
                                TaskMessage(
                                    context,
                                    this,
                                    callerInfo,
                                    task,
                                    continuation
                                )
                            )
                        ) {
                            // Cancelling the continuation makes suspendCancellableCoroutine throw
                            // a CancellationException. The catch below logs it, and the task is
                            // then removed.
                            continuation.cancel()
                        }
                    }
                } else {
                    callerInfo.taskStatus = 2
                    Logger2.instance.debug(TAG, "running $callerInfo")
                    withTimeout(
                        timeMillis = 60_000L,
                    ) {
                        task.execute(context, callerInfo, this)
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable also catches the TimeoutCancellationException thrown after 60
                // seconds, so removeTask still runs after a timeout.
                Logger2.instance.error(TAG, "error $callerInfo", e)
            }
            removeTask(callerInfo)
        }

        // This also covers a job cancelled before its body runs. Calling removeTask a second time
        // does nothing, because remove returns null and nothing is logged.
        taskJob.invokeOnCompletion {
            removeTask(callerInfo)
            callerInfo.taskStatus = 3
        }

        return taskJob
    }

    fun syncProcessingTasks(): Job {
        val syncTasksJob = taskChannel.onEach { msg ->
            if (msg.waitContinuation.isActive) {

                // runTask is a child of the waiting executeTask coroutine's scope, so cancelling
                // that task's job also cancels the run.
                val runTask = msg.coroutineScope.launch {
                    msg.callerInfo.taskStatus = 2
                    Logger2.instance.debug(
                        TAG,
                        "running ${msg.callerInfo}"
                    )
                    try {
                        withTimeout(
                            timeMillis = 60_000L,
                        ) {
                            msg.task.execute(msg.context, msg.callerInfo, msg.coroutineScope)
                        }
                    } catch (e: Throwable) {
                        Logger2.instance.error(
                            TAG,
                            "error ${msg.callerInfo}"
                        )
                    }
                }

                // Exceptions thrown by execute are caught above, so a non-null error here comes
                // from runTask being cancelled. The isActive check keeps the continuation from
                // being resumed twice.
                runTask.invokeOnCompletion { error ->
                    if (msg.waitContinuation.isActive) {
                        if (null != error) {
                            msg.waitContinuation.resumeWithException(error)
                        } else {
                            msg.waitContinuation.resume(Unit)
                        }
                    }
                }

                // If the waiting executeTask coroutine is cancelled, for example by a replacing
                // task with the same call id, the running work is cancelled too.
                msg.waitContinuation.invokeOnCancellation {
                    if (runTask.isActive) {
                        runTask.cancel()
                    }
                }

                // Joining blocks the collector, so SYNC tasks run strictly one after another in
                // the order they were emitted.
                runTask.join()
                removeTask(msg.callerInfo)
            }
            Logger2.instance.debug(TAG, "end callId = ${msg.callerInfo.callId}")


        }.launchIn(getTaskWorkScope())

        syncTasksJob.invokeOnCompletion {
            Logger2.instance.debug(
                TAG,
                "syncProcessingTasks invokeOnCompletion"
            )
            // This cancels every registered job, including non-SYNC tasks started by executeTask.
            cancelAllTasks()
        }

        return syncTasksJob
    }
}
