/*
 * Runs coroutines on a shared scheduled thread pool. It also implements Delay, so delays and
 * timeouts are scheduled on that pool and do not block a thread while waiting.
 */
package com.oplus.cardigitalkey.torderen.core

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi

/**
 * 基于定时线程池的协程调度器，同时支持延时恢复
 */
@OptIn(InternalCoroutinesApi::class)
internal object WorkDispatcher : CoroutineDispatcher(), Delay {

    /**
     * 线程池
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(getMaxWorkers())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        executor.submit(block)
    }

    override fun invokeOnTimeout(timeMillis: Long, block: Runnable, context: CoroutineContext): DisposableHandle {
        val future = executor.schedule(block, timeMillis, TimeUnit.MILLISECONDS)
        // Cancelling with false does not interrupt a timeout block that is already running.
        return DisposableHandle { future.cancel(false) }
    }

    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        // When the delay expires, the continuation is resumed on a pool thread.
        val future = executor.schedule(Runnable {
            continuation.resume(Unit)
        }, timeMillis, TimeUnit.MILLISECONDS)
        // If the coroutine is cancelled before the delay expires, the pending resume is cancelled
        // too.
        continuation.invokeOnCancellation { future.cancel(false) }
    }
}
