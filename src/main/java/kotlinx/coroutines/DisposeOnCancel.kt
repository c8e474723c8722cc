/*
 * Cancel handler that disposes the wrapped handle whenever it is invoked, ignoring the cause.
 */
package kotlinx.coroutines

private class DisposeOnCancel(private val handle: DisposableHandle) : CancelHandler() {
    override fun invoke(cause: Throwable?) { handle.dispose() }
    override fun toString() = "DisposeOnCancel[$handle]"
}
