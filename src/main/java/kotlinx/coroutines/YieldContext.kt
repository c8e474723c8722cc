package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Context element that [yield] passes along with dispatchYield; [yielded] is read afterwards.
 */
internal class YieldContext : AbstractCoroutineContextElement(YieldContext) {
    companion object Key : CoroutineContext.Key<YieldContext>

    /**
     * True tells yield to fall back to yieldUndispatched on this continuation.
     */
    @JvmField
    var yielded = false
}
