/*
 * Adds a suppressed exception to a Throwable through reflection and hands out a Kotlin Random
 * backed by the calling thread's ThreadLocalRandom. The reflective lookup happens once, when
 * ReflectionCache is first touched.
 */
package app.exception

import java.lang.reflect.Method
import java.util.concurrent.ThreadLocalRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

open class SuppressionHelper {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        ReflectionCache.addSuppressedMethod?.invoke(cause, exception)
    }

    private object ReflectionCache {
        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod =
                throwableMethods.firstOrNull {
                    // Requiring exactly one Throwable parameter selects the one-argument overload;
                    // when none matches, the field is null and addSuppressed does nothing.
                    it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
                }

            getSuppressedMethod =
                throwableMethods.firstOrNull {
                    it.name == "getSuppressed"
                }
        }
    }

    open fun createRandom(): Random {
        return ThreadLocalRandom.current().asKotlinRandom()
    }
}
