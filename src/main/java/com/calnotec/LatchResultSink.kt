/*
 * Hands one result from a callback to a waiting thread: onResult stores the value in the shared
 * Ref, then releases the latch.
 */
package com.calnotec

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LatchResultSink<T>(
    private val result: Ref.ObjectRef<T>,
    private val latch: CountDownLatch
) : ResultSink<T> {
    override fun onResult(result: T) {
        // Written before countDown so a thread returning from await reads the stored value.
        this.result.element = result
        latch.countDown()
    }
}
