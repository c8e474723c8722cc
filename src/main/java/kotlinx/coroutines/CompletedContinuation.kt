package kotlinx.coroutines

public data class CompletedContinuation(
    @JvmField val result: Any?,
    @JvmField val cancelHandler: CancelHandler? = null,
    @JvmField val onCancellation: ((cause: Throwable) -> Unit)? = null,
    @JvmField val idempotentResume: Any? = null,
    @JvmField val cancelCause: Throwable? = null
) {

    /**
     * A non-null cancelCause is the only cancellation marker; result may be anything, including
     * null.
     */
    fun isCancelled(): Boolean = cancelCause != null

    /**
     * Invokes [cancelHandler] and [onCancellation], when present, through [cont] with the given [cause].
     *
     * @param cause the cancellation cause
     */
    public fun invokeHandlers(cont: CancellableContinuationImpl<*>, cause: Throwable) {
        // cancelHandler runs before onCancellation, both with the same cause.
        cancelHandler?.let { cont.callCancelHandler(it, cause) }
        onCancellation?.let { cont.callOnCancellation(it, cause) }
    }
}
