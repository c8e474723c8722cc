package kotlinx.coroutines

/**
 * Creates a [CompletableDeferred] with an optional [parent] job.
 */
public fun <T> CompletableDeferred(parent: Job? = null): CompletableDeferred<T> = CompletableDeferredImpl(parent)

/**
 * Completes this deferred with the value or the exception held by [result].
 */
public fun <T> CompletableDeferred<T>.completeWith(result: Result<T>): Boolean =
    result.fold({ complete(it) }, { completeExceptionally(it) })
