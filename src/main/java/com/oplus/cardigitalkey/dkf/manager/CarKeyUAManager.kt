/*
 * Caches each car key's endpoint setting and decides whether a key operation may go ahead or first
 * needs a user authorization. All reads and writes of the cache run on a dedicated "uaThread"
 * handler thread through safeCall, which blocks the caller until the work finishes. executeUa asks
 * checkUserAuthenticationGracePeriod for a status, and on status 2 it launches the bootstrap
 * authorization, then reports 0 with a fresh timestamp or 3 on error. A screen broadcast receiver
 * sets every cached and stored last execution time to 0 on screen off and to the current time on
 * user present. The companion's lateinit context, handler and helper are set only when the first
 * instance is built through getOrCreateInstance.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.HandlerThread
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.BootstrapActivity
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapCallback
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapInterceptor2
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapRequest
import com.oplus.cardigitalkey.dkf.activity.bootstrap.BootstrapResponse
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpointSettingHelper
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpointSettingHelper.CarKeyEndpointSetting
import com.oplus.cardigitalkey.torderen.core.resetExecutionTimes
import com.oplus.cardigitalkey.utils.Logger2
import java.util.BitSet
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask

internal class CarKeyUAManager private constructor(context: Context) {
    companion object {

        /**
         * Holds at most one instance, built from the application context.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: CarKeyUAManager? = null

        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context

        fun nowMillis() = System.currentTimeMillis()

        private lateinit var carKeyEndpointSettingHelper: CarKeyEndpointSettingHelper

        /**
         * Cache of settings keyed by digital key id, touched only inside safeCall, so every access
         * runs on the UA thread.
         */
        private val settingsMap = hashMapOf<String, CarKeyEndpointSettingHelper.CarKeyEndpointSetting>()

        private val offPolicy = BitSet().apply {
            setBits(6)
        }
        private val accessPolicy = BitSet().apply {
            setBits(0, 1, 3, 6)
            // Each pair sets its first index up to but not including its second, so 9 to 15 sets
            // the six bits 9–14 and 18 to 255 sets bits 18–254.
            setRangeBit(9 to 15, 18 to 255)
        }
        /**
         * Same bits as accessPolicy plus bit 2.
         */
        private val accessAllPolicy = BitSet().apply {
            setBits(0, 1, 2, 3, 6)
            setRangeBit(9 to 15, 18 to 255)
        }
        /**
         * Differs from accessPolicy by clearing bit 1 and setting bit 4.
         */
        private val enginePolicy = BitSet().apply {
            setBits(0, 3, 4, 6)
            setRangeBit(9 to 15, 18 to 255)
        }
        /**
         * Same bits as accessAllPolicy plus bit 4.
         */
        private val alwaysPolicy = BitSet().apply {
            setBits(0, 1, 2, 3, 4, 6)
            setRangeBit(9 to 15, 18 to 255)
        }

        /**
        DK_USER_AUTH_POLICY_OFF
        DK_USER_AUTH_POLICY_ACCESS_A
        DK_USER_AUTH_POLICY_ACCESS_AL
        DK_USER_AUTH_POLICY_ENGINE
        DK_USER_AUTH_POLICY_ALWAYS
         */
        private val policyByName = hashMapOf(
            "DK_USER_AUTH_POLICY_OFF" to offPolicy,
            "DK_USER_AUTH_POLICY_ACCESS_A" to accessPolicy,
            "DK_USER_AUTH_POLICY_ACCESS_AL" to accessAllPolicy,
            "DK_USER_AUTH_POLICY_ENGINE" to enginePolicy,
            "DK_USER_AUTH_POLICY_ALWAYS" to alwaysPolicy
        )

        private lateinit var mainHandler: Handler

        /**
         * The thread starts when the companion is first initialised and is never quit, so every
         * later safeCall posts to this one looper.
         */
        private val uaHandler = HandlerThread("uaThread").run {
            start()
            Handler(looper)
        }

        private var screenReceiver: ScreenReceiver? = null

        /**
         * Sets each listed index and returns the same BitSet, so calls can be chained inside
         * apply.
         */
        private fun BitSet.setBits(vararg indexList: Int): BitSet = this.apply {
            indexList.forEach { set(it) }
        }

        /** Sets each range from its first index (inclusive) to its second index (exclusive). */
        private fun BitSet.setRangeBit(vararg ranges: Pair<Int, Int>): BitSet = this.apply {
            ranges.forEach { set(it.first, it.second) }
        }

        /**
         * Returns the companion's own offPolicy BitSet for any dkId, not a copy.
         */
        fun getUserAuthPolicy(dkId: String) = offPolicy

        /**
         * Builds the instance on the first call only, and later calls return it unchanged whatever
         * context they pass.
         */
        fun getOrCreateInstance(context: Context): CarKeyUAManager {
            if (null == instance) {
                instance = CarKeyUAManager(context.applicationContext)
            }
            return instance!!
        }
    }

    init {
        // Fills the companion's lateinit fields, which the other methods read, so they work only
        // after this block has run.
        Companion.context = context.applicationContext
        mainHandler = Handler(Companion.context.mainLooper)
        carKeyEndpointSettingHelper = CarKeyEndpointSettingHelper(Companion.context)
        registerScreenBroadcastReceiver(Companion.context)
    }

    /**
     * Unregisters any earlier receiver before registering a new one, so one broadcast never
     * reaches two receivers.
     */
    private fun registerScreenBroadcastReceiver(context: Context) {
        screenReceiver?.let {
            try {
                context.unregisterReceiver(it)
                Logger2.debug("CarKeyUAManager", "registerScreenBroadcastReceiver: unregistered existing receiver")
            } catch (e: IllegalArgumentException) {
                Logger2.error("CarKeyUAManager", "registerScreenBroadcastReceiver: receiver not registered", e)
            } catch (e: Exception) {
                Logger2.error("CarKeyUAManager", "registerScreenBroadcastReceiver: failed to unregister", e)
            }
        }

        try {
            screenReceiver = ScreenReceiver()
            val intentFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            context.registerReceiver(screenReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
            Logger2.debug("CarKeyUAManager", "registerScreenBroadcastReceiver: registered successfully")
        } catch (e: Exception) {
            Logger2.error("CarKeyUAManager", "registerScreenBroadcastReceiver: failed to register", e)
            // Clearing the field after a failed registration keeps a later call from trying to
            // unregister a receiver that was never registered.
            screenReceiver = null
        }
    }

    /**
     * Passes the key's setting and a status to [block] on the UA thread:
     * 0 passed, 1 device locked, 2 user authorization needed (3 is used for a failed authorization).
     */
    fun checkUserAuthenticationGracePeriod(digitalKeyId: String, block: (CarKeyEndpointSetting, Int) -> Unit) {
        safeCall {
            getCarKeySettings(digitalKeyId).run {
                // A stored time at or after the current time, for example 5000 against a clock now
                // reading 4000, is reset to 0 before the checks.
                if (nowMillis() <= lastExecutionTime) lastExecutionTime = 0
                val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // A locked keyguard wins over the authorization check, and return@run skips it so
                // block runs exactly once.
                if (keyguardManager.isKeyguardLocked) {
                    block.invoke(this, 1)
                    return@run
                }
                if (needExecuteUserAuthorization()) {
                    block.invoke(this, 2)
                } else {
                    block.invoke(this, 0)
                }
            }
        }
    }

    /**
     * Runs action on the UA thread and returns its result, and task.get rethrows a failure wrapped
     * in an ExecutionException.
     */
    private fun <T> safeCall(action: Callable<T>): T {
        // Already on the UA thread, the action runs inline, because posting it and then waiting
        // would block that thread on itself forever.
        return if (Thread.currentThread() == uaHandler.looper.thread) {
            action.call()
        } else {
            val task = FutureTask(action)
            uaHandler.post(task)
            task.get()
        }
    }

    fun executeUa(
        keyId: String,
        authenticateCallback: ((CarKeyEndpointSetting, Int) -> Unit)
    ) {
        checkUserAuthenticationGracePeriod(keyId) { carKeySetting, status ->
            when (status) {
                // The authorization result arrives later through the bootstrap callback, not
                // inside this call.
                2 -> {
                    BootstrapActivity.launchAuthorization(context,
                        object : BootstrapCallback<BootstrapRequest, BootstrapResponse> {

                            override fun onError(request: BootstrapRequest, error: Throwable) {
                                authenticateCallback.invoke(carKeySetting, 3)
                            }

                            override fun onSuccess(
                                interceptor: BootstrapInterceptor2<BootstrapRequest, BootstrapResponse>,
                                request: BootstrapRequest,
                                response: BootstrapResponse
                            ) {
                                // Storing the success time on the cached setting lets later checks
                                // on this key see the fresh authorization.
                                carKeySetting.lastExecutionTime = nowMillis()
                                authenticateCallback.invoke(carKeySetting, 0)
                            }
                        }
                    )
                }

                else -> {
                    authenticateCallback.invoke(carKeySetting, status)
                }
            }
        }
    }

    /**
     * computeIfAbsent loads a key's setting from the helper once, and later calls return that same
     * cached object, so changes to it are seen by every caller.
     */
    fun getCarKeySettings(
        keyId: String
    ): CarKeyEndpointSetting = safeCall {
        settingsMap.computeIfAbsent(keyId) {
            carKeyEndpointSettingHelper.getCarKeyEndpointSetting(it)
        }
    }

    /**
     * As an inner class it shares the companion's cache and helper, and its callbacks block in
     * safeCall until the UA thread finishes.
     */
    private inner class ScreenReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Logger2.debug("CarKeyUAManager", "action ${intent?.action}")
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> Unit
                // Zeroes both the cached settings and the stored ones, so the two stay in step.
                Intent.ACTION_SCREEN_OFF -> safeCall {
                    for ((_, setting) in settingsMap) {
                        setting.updateMemoryValueLastExecutionTime(0)
                    }
                    carKeyEndpointSettingHelper.updateAllLastExecutionTime(0)
                }

                Intent.ACTION_USER_PRESENT -> {
                    safeCall {
                        // One timestamp is read once and written to every cached setting and to
                        // storage, so all keys get the same time.
                        nowMillis().let {
                            for ((_, setting) in settingsMap) {
                                setting.updateMemoryValueLastExecutionTime(it)
                            }
                            carKeyEndpointSettingHelper.updateAllLastExecutionTime(it)
                        }
                    }
                    // The nullable context falls back to the app context, and this call runs after
                    // safeCall returns, off the UA thread.
                    resetExecutionTimes((context ?: AppUtil.getAppContext())!!)
                }
            }
        }
    }
}
