package kotlinx.coroutines

/**
 * A [Job] that can be completed exceptionally from outside.
 */
public interface CompletableJob : Job {
    /**
     * Completes this job exceptionally with the given [exception].
     */
    public fun completeExceptionally(exception: Throwable): Boolean
}
