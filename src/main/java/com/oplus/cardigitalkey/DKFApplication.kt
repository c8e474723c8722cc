/*
 * Sets up the process when the application starts. It first puts a fresh BouncyCastle provider in
 * place of any other BC provider, then stores the application context and creates the car key
 * managers. A background thread fetches and saves the CPLC when none is stored, and signals
 * CarDigitalKeyService when it is done. After that, the account SDK, RusManager and statistics are
 * started, and the test-environment flag is logged.
 */
package com.oplus.cardigitalkey

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.activity.StatementActivityLifecycleCallbacks
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointRegistry
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyUAManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.rke.CarKeySessionManager
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.jce.provider.BouncyCastleProvider
import app.report.DigitalKeyStatistics
import app.cardkey.task.GetCplcTask
import java.security.Security
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

class DKFApplication : Application() {

    companion object {

        /**
         * Starts with one permit, so at most one caller that acquires it can hold it at a time.
         */
        val semaphore = Semaphore(1)

    }

    /**
     * Stays null until onCreate assigns the application context.
     */
    private var context: Context? = null

    /**
     * Lifecycle callbacks are registered first, then each manager is created or initialized in the
     * order listed. The returned instances are discarded, so these calls run only for their
     * startup side effects.
     */
    private fun initModules(context: Context) {
        registerActivityLifecycleCallbacks(
            StatementActivityLifecycleCallbacks.getInstance()
        )
        CarKeyConfigureManager.getInstance(context)
        CarKeyApiEventManager.init(context)
        CarKeyBleManager.getInstance(context)
        ConfigureManager.getInstance(context)
        CarKeyEndpointManager.init(context)
        CarKeyEndpointRegistry.getInstance(context)
        CarKeySharingDialogManager.restoreDialogs()
        CarKeyUAManager.getOrCreateInstance(context)
        CarKeySessionManager.instance.init(this)
        DigitalKeyManager.getInstance(context)
    }

    /**
     * Does nothing when no BC provider is registered or when it is already a BouncyCastleProvider.
     * Otherwise it removes that provider and inserts a new BouncyCastleProvider at position 1, the
     * most preferred, so lookups by default pick it.
     */
    fun installBouncyCastle() {
        val provider = Security.getProvider("BC")

        if (null == provider) {
            return
        }

        if (provider::class.java == BouncyCastleProvider::class.java) {
            return
        }

        Security.removeProvider("BC")
        Security.insertProviderAt(BouncyCastleProvider(), 1)
    }

    override fun onCreate() {
        super.onCreate()

        // Runs before any module is initialized, so the provider swap is already in place when
        // initModules starts.
        installBouncyCastle()

        context = applicationContext
        // Set before initModules, so code that reads AppUtil.getAppContext(), such as the checks
        // in TorderenDigitalKeyService, gets this context.
        AppUtil.setContext(applicationContext)
        initModules(applicationContext)
        Logger2.registerLogSwitchObserver(this)
        Logger2.info("DKFApplication", "DkfManagerService.init")
        // Resets the latch first and calls notifyCallbackDone last. That last call happens whether
        // the CPLC was already stored, was fetched, or the task returned false, on every path that
        // does not throw.
        thread {
            CarDigitalKeyService.resetLatch()
            // Fetches only when the stored CPLC is empty, and calls saveCplc only when
            // GetCplcTask.execute returns true.
            if (ConfigUtil.getCplc().isEmpty()) {
                if (GetCplcTask(this@DKFApplication).execute()) {
                    Logger2.debug("DKFApplication", "GetCplcTask is ok");
                    CarKeyConfigureManager.saveCplc();
                }
            }
            CarDigitalKeyService.notifyCallbackDone()
        }

        // Finds this process among the running processes so its name can be logged. The loop stops
        // at the first entry whose pid matches.
        val pid = android.os.Process.myPid()
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (processInfo in activityManager.runningAppProcesses) {
            if (processInfo.pid == pid) {
                Logger2.debug(
                    "DKFApplication",
                    "current pid = $pid, process name = ${processInfo.processName}"
                )
                if ("com.oplus.cardigitalkey" == processInfo.processName) {
                }
                break
            }
        }

        AccountManager.getInstance().initSdk()
        RusManager.getInstance(applicationContext).start()
        DigitalKeyStatistics.init(this)
        Logger2.info(
            "DKFApplication",
            "application version = 17000002; test_env = " + TestDigitalKeyApiManager.getInstance()
                .isTestEnv()
        )
    }

}
