/*
 * Process-wide entry point for the account SDK. The first init stores the application context,
 * initializes AccountAgentClient on the main thread while the caller waits, and registers a logout
 * receiver. Every init, the first included, adds its config to the per-appId map. getClient throws
 * until init has run, and getConfig throws for any appId never passed to init. Clients are built
 * lazily per appId and cached, so repeated calls return the same instance. Logout broadcasts fan
 * out to a shared callback list that register and unregister edit.
 */
package com.platform.usercenter.account.ams

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import androidx.annotation.Keep
import com.calnotec.InterceptorRegistry
import com.calnotec.LatchResultSink
import com.calnotec.OldAccountClient
import com.calnotec.TaskRunner
import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.AccountSDKConfig
import com.heytap.usercenter.accountsdk.UserCenterService
import com.heytap.usercenter.accountsdk.helper.AccountHelper
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * 未初始化时抛出异常
 */
@Keep
object AcAccountManager {
    private const val TAG = "AcAccountManager"

    private var appContext: Context? = null

    /**
     * Public mutable flag that callers set and read; no code in this object consults it.
     */
    var isGuest = false

    @JvmStatic
    fun getAccountSettingIntent(context: Context): Intent {
        return AccountHelper.getUserCenterIntent(context)
    }

    @JvmStatic
    fun getApplicationContext(): Context {
        // Throws NullPointerException if called before init, because appContext is assigned only
        // there.
        return appContext!!
    }

    @JvmStatic
    fun getClient(appId: String): IAcAccountClient {
        if (appContext == null) {
            throw IllegalStateException("Please init context first!")
        }
        // On the first call for an appId, an InterceptorRegistry is built for it and cached, so
        // later calls with the same appId get that same instance.
        var account = clientMap[appId]
        if (account == null) {
            account = InterceptorRegistry(appId)
            clientMap[appId] = account
        }
        return account
    }

    private val clientMap = HashMap<String, IAcAccountClient>()

    @JvmStatic
    fun getConfig(appId: String): AcAccountConfig {
        return configMap[appId]
            ?: throw IllegalStateException("Illegal appId! Please init by this appId first!")
    }

    private val configMap = HashMap<String, AcAccountConfig>()

    @JvmStatic
    fun getOldToken(context: Context): String? {
        AcLogUtil.i(TAG, "getOldToken")
        return AccountAgent.getToken(context, "")
    }

    @JvmStatic
    fun init(context: Context, config: AcAccountConfig) {
        // Only the first init does the one-time setup; later calls, even with a different context,
        // skip straight to storing their config.
        if (appContext == null) {
            appContext = context.applicationContext
            AcRequestHelper.init2(context)
            // Blocks this thread until the main-thread SDK init completes or the first config's
            // timeout runs out.
            initInMain(context,config.timeout)
            registerLogoutReceiver(context.applicationContext)
        }
        AcLogUtil.i(TAG, "init by appId: ${config.appId}")
        // A repeated appId overwrites the config stored earlier.
        configMap[config.appId] = config
    }

    /**
     * Blocks the caller on a one-count latch that the runnable signals through submitter, which
     * was built over the latch and the result holder; time is in milliseconds and 0 means wait
     * with no limit, so time = 3000 returns after at most three seconds even if the posted init
     * has not yet run.
     */
    private fun initInMain(context: Context, time: Long) {
        val latch = CountDownLatch(1)
        val result = Ref.ObjectRef<Any?>()
        try {
            val submitter = LatchResultSink(result, latch)
            AcLogUtil.i(TAG, "ready to init in main thread")
            val runnable = Runnable {
                // Skips init when AccountAgentClient already holds a config, so an init done
                // elsewhere is not repeated.
                if (AccountAgentClient.get().config == null) {
                    val accountSdkConfig =
                        AccountSDKConfig.Builder().context(context).create()
                    AccountAgentClient.get().init(accountSdkConfig)
                }
                AcLogUtil.i(TAG, "init in main thread finish")
                submitter.onResult(null)
            }
            // 已在主线程则直接执行，否则投递到主线程
            if (TaskRunner.dispatcher.isMainThread()) {
                // Running inline is needed here, because posting and then awaiting on the main
                // thread would block the very thread the runnable needs, until the timeout or
                // forever when time is 0.
                runnable.run()
            } else {
                TaskRunner.mainHandler.post(runnable)
            }
            if (time == 0L) {
                latch.await()
            } else {
                // The boolean from await is not checked, so the method returns the same way after
                // a timeout as after success.
                latch.await(time, TimeUnit.MILLISECONDS)
            }
        } catch (e: Exception) {
            // An interruption while waiting, or an error while posting, is logged and swallowed,
            // so init still goes on to register the receiver and store the config.
            AcLogUtil.e("AcThreadPoolUtils", "runInBlock error: ${e.message}")
        }
        AcLogUtil.i(TAG, "initInMain finish")
    }

    @JvmStatic
    fun refreshOldToken(callback: AcCallback<AcApiResponse<AcAccountToken>?>) {
        AcLogUtil.i(TAG, "refreshOldToken")
        OldAccountClient.getInstance().refreshToken(callback)
    }

    @JvmStatic
    fun registerLogoutCallback(callback: ILogoutCallback) {
        AcLogUtil.i(TAG, "registerLogoutCallback")
        // Duplicates are kept, so a callback added twice hears each logout twice, and
        // ArrayList.remove takes out only one copy per unregister.
        logoutCallbacks.add(callback)
    }

    @JvmStatic
    fun unregisterLogoutCallback(callback: ILogoutCallback) {
        AcLogUtil.i(TAG, "unregisterLogoutCallback")
        logoutCallbacks.remove(callback)
    }

    /**
     * 日志上报工具
     */
    @JvmStatic
    var traceUploader: ITraceUploader? = null

        set(value) {
            // Assigning a non-null uploader calls its init at once with fixed arguments; assigning
            // null just clears the field without any call.
            field = value
            //初始化日志上报
            value?.init("YOUR_TRACE_APP_ID", "2130", "YOUR_TRACE_SECRET")
        }

    internal val logoutCallbacks = ArrayList<ILogoutCallback>()

    /**
     * The account app broadcasts its logout; every registered callback hears it once.
     */
    private fun registerLogoutReceiver(context: Context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                AcLogUtil.i(TAG, "account logout, callbacks: ${logoutCallbacks.size}")
                // Loops over a snapshot copy, so a callback that unregisters itself inside
                // onLogout does not disturb the iteration.
                logoutCallbacks.toList().forEach { it.onLogout() }
            }
        }
        // Uses the application context and keeps no reference to the receiver, so it stays
        // registered for the process; RECEIVER_EXPORTED lets broadcasts from other apps reach it.
        context.registerReceiver(receiver, IntentFilter(UserCenterService.ACTION_LOGOUT), Context.RECEIVER_EXPORTED)
    }
}
