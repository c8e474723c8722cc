/*
 * Suspends the current coroutine so that others on its dispatcher may run, after first throwing if
 * its job is no longer active.
 */
package kotlinx.coroutines

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.yieldUndispatched

public suspend fun yield() {
    val context = coroutineContext
    context.ensureActive()
    return suspendCoroutineUninterceptedOrReturn sc@ { continuation ->
        val dispatcherContinuation = continuation.intercepted() as? DispatchedContinuation<Unit>
        // Without a dispatched continuation there is nothing to yield to, so it returns Unit at
        // once.
        if (dispatcherContinuation != null) {
            if (dispatcherContinuation.dispatcher.isDispatchNeeded(context)) {
                dispatcherContinuation.dispatchYield(context, Unit)
                COROUTINE_SUSPENDED
            } else {
                // Pass a marker element with the yield; its flag tells how the dispatcher handled it.
                val safeUnit = YieldContext()
                dispatcherContinuation.dispatchYield(context + safeUnit, Unit)
                // When the dispatcher set the flag, yieldUndispatched decides the outcome: suspend
                // if it queued the continuation, otherwise return Unit and continue without
                // suspending.
                if (safeUnit.yielded) {
                    if (dispatcherContinuation.yieldUndispatched()) COROUTINE_SUSPENDED
                    else Unit
                } else COROUTINE_SUSPENDED
            }
        } else Unit
    }
}
