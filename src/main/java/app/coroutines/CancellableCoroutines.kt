/*
 * Starts coroutines through their interceptor in cancellable mode, in three forms: an existing
 * continuation, a suspend lambda, and a suspend lambda with a receiver and an optional
 * cancellation handler. All three run their start inside runSafely. If creating, intercepting or
 * resuming throws, runSafely reports the exception to the completion as a failure and then
 * rethrows it, so both sides see it.
 */
@file:OptIn(InternalCoroutinesApi::class)

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.internal.resumeCancellableWith

// Reports the failure to the completion and then rethrows it to the caller
private fun (Continuation<*>).resumeWithException(exception: Throwable) {
    // runCatching around a throw yields a Result.failure holding exactly this exception, which the
    // completion receives.
    resumeWith(runCatching { throw exception })
    // Rethrown after reporting so the starting caller is not left unaware of the failure.
    throw exception
}
internal fun Continuation<Unit>.startCoroutineCancellable(completion: Continuation<*>) {
    runSafely(completion) {
        // The receiver continuation is itself the coroutine body, so it is resumed directly
        // instead of being created from a lambda.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }
}
internal fun <T> (suspend () -> T).startCoroutineCancellable(completion: Continuation<T>) =
    runSafely(completion) {
        createCoroutineUnintercepted(completion).intercepted().resumeCancellableWith(Result.success(Unit))
    }
internal fun <R, T> (suspend (R) -> T).startCoroutineCancellable(
    receiver: R, completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) = runSafely(completion) {
    // onCancellation is handed on unchanged and is null unless the caller supplies one.
    createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
}
private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        completion.resumeWithException(e)
    }
}
