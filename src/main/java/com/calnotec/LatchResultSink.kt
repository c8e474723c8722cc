package com.calnotec

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class LatchResultSink(
    private val result: Ref.ObjectRef<Any?>,
    private val latch: CountDownLatch
) : ResultSink<Any?> {
    /**
     * Stores the result before counting down, so a thread released by the latch sees it.
     */
    override fun onResult(result: Any?) {
        this.result.element = result
        latch.countDown()
    }
}
