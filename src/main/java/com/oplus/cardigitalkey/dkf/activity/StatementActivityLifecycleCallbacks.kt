/*
 * Once registered as application lifecycle callbacks, keeps a weak reference to each activity
 * created in the process and drops it on destruction. finishActivities finishes the live
 * activities that match a predicate, by default StatementActivity instances. CopyOnWriteArrayList
 * lets that iteration run over a snapshot while the callbacks add or remove entries.
 */
package com.oplus.cardigitalkey.dkf.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.oplus.cardigitalkey.utils.Logger2
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The private constructor leaves getInstance as the only way to get the single instance.
 */
class StatementActivityLifecycleCallbacks private constructor() :
    Application.ActivityLifecycleCallbacks {
    /**
     * Weak references keep the list from holding activities in memory; mapNotNull skips references
     * already cleared.
     */
    private val activities = CopyOnWriteArrayList<WeakReference<Activity>>()
    private fun hasActivities(): Boolean {
        return activities.isNotEmpty()
    }

    /**
     * A positive deltaTime blocks the calling thread after the finish calls, and only when the
     * list is not empty; for example, 200 sleeps 200 ms.
     */
    fun finishActivities(deltaTime: Long = 0L, block: (Activity) -> Boolean = {
        it is StatementActivity
    }) {
        Logger2.debug("StatementActivityLifecycleCallbacks", "finishActivities " + activities.size)
        if (hasActivities()) {
            activities.asSequence().mapNotNull { it.get() }.filter { block(it) }.forEach {
                it.finish()
            }
            if (deltaTime > 0) {
                Thread.sleep(deltaTime)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(WeakReference(activity))
        Logger2.debug(
            "StatementActivityLifecycleCallbacks", "onActivityCreated " + activity.javaClass.simpleName + " " + activities.size
        )
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger2.debug("StatementActivityLifecycleCallbacks", "onActivityDestroyed " + activity.javaClass.simpleName)
        // Entries whose reference is already cleared do not match here and stay in the list.
        activities.removeIf { it.get() == activity }
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    companion object {
        /**
         * Kotlin's default lazy mode is synchronized, so concurrent first calls still build a
         * single instance.
         */
        private val instanceLazy = lazy { StatementActivityLifecycleCallbacks() }
        fun getInstance(): StatementActivityLifecycleCallbacks {
            return instanceLazy.value
        }
    }
}
