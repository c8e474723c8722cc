/*
 * Each call supplies a new empty concurrent map from string keys to weak references to RetryLogic.
 */
package com.heytap.retry

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

private object CacheMapInitializer : Function0<ConcurrentHashMap<String?, WeakReference<RetryLogic?>?>> {

    override fun invoke(): ConcurrentHashMap<String?, WeakReference<RetryLogic?>?> {
        return ConcurrentHashMap()
    }
}
