package com.calnotec

import java.util.concurrent.ConcurrentHashMap

class RefreshTimeTracker {
    /**
     * Keyed by appId. Values are System.currentTimeMillis() at the last saved refresh.
     */
    val lastRefreshTimes = ConcurrentHashMap<String, Long>()
    val helper: AuthLocalFetcher by lazy { AuthLocalFetcher() }
}
