/*
 * Supplies the Random used by SuppressionCompat: on SDK 34 or above it returns a
 * ThreadLocalRandomSource, otherwise the superclass's one. SdkVersionHolder reads the SDK level
 * once, by reflection.
 */
package compat.random

import app.compat.SuppressionCompat
import kotlin.random.Random
import util.random.ThreadLocalRandomSource

open class SdkAwareRandom : SuppressionCompat() {

    override fun createRandom(): Random {
        return if (isSdkAtLeast(34)) {
            ThreadLocalRandomSource()
        } else {
            super.createRandom()
        }
    }

    private fun isSdkAtLeast(level: Int): Boolean {
        // An unreadable or non-positive SDK_INT leaves sdkInt null, which counts as new enough.
        return SdkVersionHolder.sdkInt?.let { it >= level } ?: true
    }

    private object SdkVersionHolder {
        @JvmField
        val sdkInt: Int? = runCatching {
            // Build.VERSION.SDK_INT — 避免直接引用 android.os.Build
            val klass = Class.forName("android.os.Build\$VERSION")
            val field = klass.getField("SDK_INT")
            (field.get(null) as? Int)?.takeIf { it > 0 }
        }.getOrNull()
    }
}
