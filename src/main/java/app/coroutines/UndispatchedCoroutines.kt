/*
 * Starts coroutines undispatched: the block runs at once in the caller's thread, with the
 * completion's context installed, until it first suspends. startDirect wraps the completion for
 * debug probes, turns a thrown exception into a failed resume, and resumes with the value only
 * when the block finished without suspending. The ScopeCoroutine variants use the scope coroutine
 * itself as completion and, on synchronous completion, complete it once, returning its final value
 * or throwing its cause. The IgnoreTimeout variant differs only when the scope failed with its own
 * timeout.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.unboxState
import kotlinx.coroutines.withCoroutineContext

internal fun <T> (suspend () -> T).startCoroutineUndispatched(completion: Continuation<T>) {
    startDirect(completion) { actualCompletion ->
        withCoroutineContext(completion.context, null) {
            startCoroutineUninterceptedOrReturn(actualCompletion)
        }
    }
}
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R, completion: Continuation<T>
) {
    startDirect(completion) { actualCompletion ->
        withCoroutineContext(completion.context, null) {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        }
    }
}
// Runs the block in the caller's thread and resumes the completion unless the block suspended
private inline fun <T> startDirect(completion: Continuation<T>, block: (Continuation<T>) -> Any?) {
    // All later resumes go through the returned continuation, which is either the completion
    // itself or a probe wrapper around it.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        block(actualCompletion)
    } catch (e: Throwable) {
        actualCompletion.resumeWith(Result.failure(e))
        // Returning here keeps the completion from being resumed a second time below.
        return
    }
    // A suspended block resumes the completion itself later, so only a direct return is delivered
    // here.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        // The scope coroutine is the completion, so a later resume completes the scope itself.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A thrown exception becomes a failed state so it takes the same completion path as a
        // returned value.
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    // The scope is moved to completing with this result; the returned state is final, or
    // COMPLETING_WAITING_CHILDREN while children are still active.
    val state = makeCompletingOnce(result)
    // Children still running means the caller suspends and the scope's final state arrives later
    // through its own resume.
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        throw state.cause
    }
    // A successful final state is unwrapped to the plain value returned to the caller.
    return state.unboxState()
}

internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturnIgnoreTimeout(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = makeCompletingOnce(result)
    if (state === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is CompletedExceptionally) {
        val exception = state.cause
        // A timeout raised by this coroutine itself is ignored; the block's own outcome is used instead
        if (exception !is TimeoutCancellationException || exception.coroutine !== this) {
            throw exception
        }
        // When the scope's own timeout is ignored, a failure of the block itself still propagates.
        if (result is CompletedExceptionally) {
            throw result.cause
        }
        // The block's raw result is returned here rather than the scope's final state.
        return result
    }
    return state.unboxState()
}
