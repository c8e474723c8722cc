/*
 * Exposes a binder whose request calls go straight to TORDERENApiDigitalKeyFramework, which the
 * service initializes in onCreate and disposes in onDestroy. The companion keeps a process-wide
 * DKA-ready flag and the routine that prepares the DKA applet. That routine first checks the user
 * statement and a net-access config, then fetches an SCP03 sender and selects the applet by AID.
 * By the status word it gets back, it installs the applet over the network, updates an existing
 * one, or fails. Every false return records a post-init code for statistics.
 */
package com.oplus.cardigitalkey

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.IBinder
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.task.net.GetScp03SenderNetTask
import com.oplus.cardigitalkey.dkf.task.net.InstallAppletNetTask
import com.oplus.cardigitalkey.torderen.TORDERENApiDigitalKeyFramework
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import org.torderen.android.digitalkey.IDigitalKeyCallback
import org.torderen.android.digitalkey.IDigitalKeyFrameworkClient
import app.report.DigitalKeyStatistics
import app.cardkey.task.SelectTask
import app.cardkey.task.UpdateAppletTask

class TorderenDigitalKeyService : Service() {

    /**
     * Kept as a separate Lazy so the binder is built on the first onBind and the same instance is
     * returned to every later bind; Kotlin's default lazy initialization is synchronized.
     */
    private val lazyClient = lazy { HexText() }

    private val client: HexText by lazyClient

    override fun onBind(intent: Intent): IBinder {
        Logger2.debug("TorderenDigitalKeyService", "onBind")
        return client
    }

    override fun onCreate() {
        super.onCreate()
        val framework = TORDERENApiDigitalKeyFramework
        framework.initialize(applicationContext)
        Logger2.debug("TorderenDigitalKeyService", "onCreate");
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug("TorderenDigitalKeyService", "onDestroy");
        TORDERENApiDigitalKeyFramework.dispose()
    }

    /**
     * Holds no state of its own, so requests only work while the framework is between the
     * initialize in onCreate and the dispose in onDestroy.
     */
    private inner class HexText : IDigitalKeyFrameworkClient.Stub() {

        override fun request(method: String, params: Bundle, callback: IDigitalKeyCallback) {
            TORDERENApiDigitalKeyFramework.request(method, params, callback)
        }
    }

    companion object {

        /**
         * A plain static field with no synchronization, shared by every caller in the process;
         * checkAndInstallTorderenDka overwrites it on most paths.
         */
        private var dkaReady = false

        fun isDkaReady(): Boolean = dkaReady

        fun setDkaReady(ready: Boolean) {
            dkaReady = ready
        }

        /**
         * Returns true as soon as any network from allNetworkInfo is CONNECTED, whatever its type;
         * an empty array gives false.
         */
        fun hasNetworkConnection(): Boolean {
            var isConnected = false
            val networkInfo =
                (AppUtil.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).allNetworkInfo
            for (info in networkInfo) {
                if (NetworkInfo.State.CONNECTED == info.state) {
                    isConnected = true
                    break
                }
            }
            return isConnected
        }

        fun checkAndInstallTorderenDka(): Boolean {
            Logger2.debug("TorderenDigitalKeyService", "updateDck checkAndInstallTorderenDka")
            if (!StatementHelper.isAgreeUserStatement(AppUtil.getAppContext())) {
                Logger2.error("TorderenDigitalKeyService", "updateDck Not agree user statement")
                DigitalKeyStatistics.setPostInitCode("CODE_NOT_AGREE_USER_AGREEMENT")
                return false
            }

            // With net access off, the method returns true without selecting or installing
            // anything, so dkaReady keeps whatever value it had before.
            if (!ConfigUtil.isTorderenNetAccessEnabled()) {
                Logger2.error(
                    "TorderenDigitalKeyService",
                    "updateDck checkAndInstallTorderenDka enter, persist.sys.torderen_ccc_net_access: ${ConfigUtil.isTorderenNetAccessEnabled()}"
                )
                return true
            }

            val scp03SenderNetTask = GetScp03SenderNetTask()
            val scp03Result = scp03SenderNetTask.execute("torderen")
            // The flag is seeded from the saved install status. If that status is false, the code
            // below takes the install branch even when select answers 9000.
            setDkaReady(CarKeyConfigureManager.isTorderenInstalled())
            val selectContext = AppUtil.getAppContext()
            val selectAppletAid = TlvTags.getDkaAid()
            // The select response is turned into hex text so that its trailing status word can be
            // matched as a suffix.
            val selectResult = ByteUtils.toHex(SelectTask(selectContext, selectAppletAid).select())
            Logger2.debug("TorderenDigitalKeyService", "updateDck Select DKA result = $selectResult")

            // The match ignores case and reads the status word from the last two bytes of the
            // hex response. 6A82 is tested before 9000.
            if (selectResult.endsWith("6A82", true) || !isDkaReady()) {
                // With no connected network the install cannot run, so the ready flag is cleared
                // and saved as false before returning.
                if (!hasNetworkConnection()) {
                    Logger2.error("TorderenDigitalKeyService", "updateDck network is not connected")
                    DigitalKeyStatistics.setPostInitCode(
                        "CODE_NETWORK_DISCONNECTED"
                    )
                    setDkaReady(false)
                    CarKeyConfigureManager.saveTorderenInstallStatus(isDkaReady())
                    return false
                } else {
                    Logger2.debug(
                        "TorderenDigitalKeyService",
                        "updateDck Persionalized applet through tsm"
                    )

                    // On success the applet is marked ready and that status is saved.
                    val installApplet: Boolean = InstallAppletNetTask().execute(true, "torderen")

                    if (installApplet) {
                        setDkaReady(true)
                        CarKeyConfigureManager.saveTorderenInstallStatus(isDkaReady())
                        return true
                    } else {
                        Logger2.error(
                            "TorderenDigitalKeyService",
                            "updateDck applet install failed, return false"
                        )
                        DigitalKeyStatistics.setPostInitCode(
                            "CODE_INSTALL_TORDEREN_APPLET_NET_TASK_FAIL"
                        )
                        // The flag is saved unchanged here. For example, a 6A82 select with a
                        // saved status of true stores true again, while a saved status of false
                        // stores false.
                        CarKeyConfigureManager.saveTorderenInstallStatus(isDkaReady())
                        return false
                    }
                }
            } else if (selectResult.endsWith("9000", true)) {
                Logger2.debug(
                    "TorderenDigitalKeyService",
                    "updateDck DKA have existed in SE! check whether upgrade"
                )
                setDkaReady(true)
                CarKeyConfigureManager.saveTorderenInstallStatus(isDkaReady())

                if (!UpdateAppletTask(AppUtil.getAppContext()).updateApplet("torderen")) {
                    Logger2.error("TorderenDigitalKeyService", "updateDck Update applet failed")
                    DigitalKeyStatistics.setPostInitCode(
                        "CODE_UPDATE_TORDEREN_APPLET_FAIL"
                    )
                    return false
                }
                return true
            } else {
                // Any other status word ends here, and both the ready flag and the saved status
                // stay as they were.
                Logger2.error("TorderenDigitalKeyService", "updateDck Prepare Torderen DKA to SE exception !")
                DigitalKeyStatistics.setPostInitCode("CODE_CHECK_TORDEREN_DKA_PRESENCE_FAIL")
                return false
            }
        }

    }
}
