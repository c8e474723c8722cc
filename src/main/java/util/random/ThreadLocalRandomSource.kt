/*
 * Adapts ThreadLocalRandom to Kotlin's Random, so each call uses the calling thread's own
 * generator.
 */
package util.random

import java.util.Random
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.AbstractPlatformRandom

/**
 * Desc:用于获取当前线程的随机数
 */
internal class ThreadLocalRandomSource : AbstractPlatformRandom() {

    /**
     * ThreadLocalRandom.current() is fetched on every access and never cached, because the
     * instance belongs to the calling thread.
     */
    override val impl: Random
        get() = ThreadLocalRandom.current()

    override fun nextDouble(until: Double): Double {
        return ThreadLocalRandom.current().nextDouble(until)
    }

    /**
     * Bounds are forwarded unchanged, so from >= until throws IllegalArgumentException.
     */
    override fun nextInt(from: Int, until: Int): Int {
        return ThreadLocalRandom.current().nextInt(from, until)
    }

    override fun nextLong(until: Long): Long {
        return ThreadLocalRandom.current().nextLong(until)
    }

    override fun nextLong(from: Long, until: Long): Long {
        return ThreadLocalRandom.current().nextLong(from, until)
    }
}
