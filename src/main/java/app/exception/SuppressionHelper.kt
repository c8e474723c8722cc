package app.exception

import java.lang.reflect.Method
import kotlin.collections.j_2
import kotlin.random.Random

internal open class SuppressionHelper {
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
                    it.name == "addSuppressed" && j_2.U(it.parameterTypes) == Throwable::class.java
                }

            getSuppressedMethod =
                throwableMethods.firstOrNull {
                    it.name == "getSuppressed"
                }
        }
    }

    open fun createRandom(): Random {
        return kotlin.random.b_2()
    }
}
