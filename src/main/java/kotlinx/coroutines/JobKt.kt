package kotlinx.coroutines

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * Creates a new [CompletableJob] with an optional [parent] job.
 */
public fun Job(parent: Job? = null): CompletableJob = JobImpl(parent)

/**
 * Cancels the [Job] of this context, if there is one, with an optional cancellation [cause].
 */
public fun CoroutineContext.cancel(cause: CancellationException? = null) {
    // A context without a Job makes this a no-op; a null cause leaves the choice of exception to
    // the job.
    this[Job]?.cancel(cause)
}

/**
 * Disposes [handle] when this job completes and returns the handle of that registration.
 */
public fun Job.disposeOnCompletion(handle: DisposableHandle): DisposableHandle {
    // Disposing the returned handle only removes the completion handler; it does not dispose
    // handle itself.
    return invokeOnCompletion(DisposeOnCompletion(handle).asHandler)
}

/**
 * Throws the cancellation exception of the [Job] of this context if that job is not active.
 * Does nothing when the context has no job.
 */
public fun CoroutineContext.ensureActive() {
    this[Job]?.ensureActive()
}

/**
 * Throws [getCancellationException] if the job is not active.
 */
public fun Job.ensureActive() {
    // A job that completed normally is not active either, so this throws then too.
    if (!isActive) throw getCancellationException()
}

/**
 * The [Job] of this context; throws [IllegalStateException] when the context has none.
 */
public val CoroutineContext.job: Job
    get() = get(Job) ?: error("Current context doesn't contain Job in it: $this")
