/*
 * Counts started activities to tell whether the process is in the foreground. Each start adds one,
 * each stop removes one, and isForeground holds while the count is above zero. The counter is
 * atomic, so any thread reads the latest value.
 */
package com.calnotec

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger

/**
 * 进程前后台监听：按已 start 的 Activity 计数，大于 0 即前台。ApkUtils.init 注册 lifecycleCallbacks。
 */
class ForegroundMonitor private constructor() {
    private val startedCount = AtomicInteger(0)

    val isForeground: Boolean
        get() = startedCount.get() > 0

    val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedCount.incrementAndGet()
        }

        override fun onActivityStopped(activity: Activity) {
            // The count is clamped at zero, so a stop without a matching start, such as for an
            // activity started before registration, cannot make it negative.
            startedCount.updateAndGet { if (it > 0) it - 1 else 0 }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private val holder by lazy { ForegroundMonitor() }

        @JvmStatic
        fun getInstance(): ForegroundMonitor = holder
    }
}
