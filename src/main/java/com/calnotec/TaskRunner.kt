/*
 * Holds the app's shared executors, each created lazily on first use. They are a thread pool
 * reached through Dispatcher, two named single threads for scheduling and callbacks, an unnamed
 * single thread, and a main-thread Handler.
 */
package com.calnotec

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object TaskRunner {
    val dispatcher = Dispatcher()

    private val CPU_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * Example: with 4 processors, the pool has 5 core and 9 maximum threads.
     */
    private val CORE_POOL_SIZE: Int = CPU_COUNT + 1
    private val MAX_POOL_SIZE: Int = CPU_COUNT * 2 + 1

    private val poolExecutor: ThreadPoolExecutor by lazy {
        // With an unbounded LinkedBlockingQueue, the executor adds threads past the core count
        // only when the queue refuses a task. This queue does not refuse until it holds
        // Integer.MAX_VALUE tasks, so in practice at most CORE_POOL_SIZE threads run.
        ThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            1L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue()
        )
    }

    /**
     * One thread runs tasks in submission order, which callers can use to serialise access to
     * shared state.
     */
    val schedulerExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r: Runnable? ->
            Thread(
                r,
                "AcAccountSchedulerThread"
            )
        }
    }

    val callbackExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r: Runnable? ->
            Thread(
                r,
                "schedulerCallBackThread"
            )
        }
    }

    private val singleExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    class Dispatcher {
        fun runOnSingleThread(runnable: Runnable) {
            singleExecutor.execute(runnable)
        }

        fun runOnPool(runnable: Runnable) {
            poolExecutor.execute(runnable)
        }

        fun isMainThread(): Boolean {
            // myLooper is null on threads without a Looper, which yields false.
            return Looper.myLooper() == Looper.getMainLooper()
        }
    }
}
