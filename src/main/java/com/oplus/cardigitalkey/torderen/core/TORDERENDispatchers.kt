/*
 * Supplies coroutine scopes that run on WorkDispatcher and log uncaught exceptions under the
 * coroutine's name. workScope is built lazily once and is never cancelled here. The task scope is
 * cancelled by disposeWorkScope and rebuilt on the next getTaskWorkScope call. Both scopes use a
 * SupervisorJob, so one failing child does not cancel its siblings.
 */
package com.oplus.cardigitalkey.torderen.core

import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.max

private val exceptionHandler: CoroutineExceptionHandler =
    object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Coroutines that have no CoroutineName are logged as unknown.
            val scopeName = context[CoroutineName]?.name ?: "unknown"
            Logger2.error("WorkDispatcher", scopeName, exception)
        }
    }

private val maxWorkers: Int = try {
    // The result is never below 12. With 8 cores, max(9, 12) gives 12, and with 16 cores it gives
    // 17.
    max(Runtime.getRuntime().availableProcessors() + 1, 12)
} catch (e: Throwable) {
    12
}


internal fun getMaxWorkers() = maxWorkers


internal fun Dispatchers.asWorkDispatcher(): CoroutineDispatcher = WorkDispatcher

internal fun getExceptionHandler() = exceptionHandler

private val workScope: CoroutineScope by lazy {
    CoroutineScope(
        Dispatchers.asWorkDispatcher() +
                getExceptionHandler() +
                SupervisorJob()
    )
}


private var taskJob: Job? = null
private var taskWorkScope: CoroutineScope? = null

internal fun disposeWorkScope() {
    Logger2.debug("WorkDispatcher", "disposeWorkScope")
    // Cancelling the scope cancels every coroutine launched in it.
    taskWorkScope?.cancel()
    taskWorkScope = null
    taskJob = null
}

// Reuses the task scope while it is active, otherwise creates a fresh one
internal fun getTaskWorkScope(): CoroutineScope {
    taskWorkScope?.let {
        Logger2.debug("WorkDispatcher", "it.isActive: ${it.isActive}")
        // A scope whose job has been cancelled or has completed is not reused, and a new one is
        // created below.
        if (it.isActive) {
            return it
        }
    }
    Logger2.debug("WorkDispatcher", "create new taskWorkScope")
    val job = SupervisorJob()
    taskJob = job
    return CoroutineScope(
        Dispatchers.asWorkDispatcher() +
                getExceptionHandler() +
                job
    ).also {
        taskWorkScope = it
    }
}


// A JVM name of its own: the lazy property above already compiles to getWorkScope().
@JvmName("obtainWorkScope")
internal fun getWorkScope(): CoroutineScope = workScope
