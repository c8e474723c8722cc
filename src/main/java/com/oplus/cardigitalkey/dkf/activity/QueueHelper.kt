/*
 * Runs submitted suspend tasks one at a time, in submission order, on a background coroutine.
 * enqueue puts the task in a bounded channel and starts a worker only when none is recorded. The
 * worker clears that record under the same lock once it finds the channel empty.
 */
package com.oplus.cardigitalkey.dkf.activity

import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class QueueHelper private constructor() {
    companion object {
        val instance: QueueHelper by lazy {
            QueueHelper()
        }
    }

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Holds up to 128 waiting tasks. trySend never suspends, so a task offered while 128 are
     * waiting is not queued.
     */
    private val taskChannel = Channel<suspend CoroutineScope.() -> Unit>(128)

    private val currentJob = AtomicReference<Job?>()

    fun enqueue(task: suspend CoroutineScope.() -> Unit) {
        Logger2.debug("QueueHelper", "addFirst")
        taskChannel.trySend(task)
        // The task is sent before the lock is taken. A running worker therefore either still sees
        // it or has already set currentJob to null, which makes this call start a new worker.
        synchronized(currentJob) {
            if (currentJob.get() == null) currentJob.set(executeTask())
        }
    }

    fun executeTask(): Job {
        return scope.launch {
            Logger2.debug("QueueHelper", "executeTask")
            while (true) {
                val idle = synchronized(currentJob) {
                    taskChannel.isEmpty.also { if (it) currentJob.set(null) }
                }
                if (idle) {
                    Logger2.debug("QueueHelper", "executeTask end")
                    break
                }
                Logger2.debug("QueueHelper", "executeTask task: ${taskChannel.isEmpty}")
                val task = taskChannel.receive()
                try {
                    task()
                } catch (e: Exception) {
                    Logger2.debug("QueueHelper", "executeTask task failed: $e")
                }
            }
        }
    }
}
