/*
 * Runs a bound Android service that exposes the digital key framework binder interface to other
 * apps and prepares the secure-element applet that the keys depend on. Every binder method
 * resolves the calling app's name from the binder UID, runs a permission check for that name, and
 * forwards the request with the name to CarKeyApiEventManager, often wrapping the client callback
 * first. The companion holds checkAndInstallDka, which selects the applet, downloads and
 * personalizes it when absent, and writes a device CA public key into it. It also shares a latch
 * and a callbackDone flag between threads: resetLatch arms the latch, waitForChannel blocks on it,
 * and notifyCallbackDone releases it. onCreate builds the single binder and registers a broadcast
 * receiver, onStartCommand re-registers it only if missing, and onDestroy releases the managers
 * and unregisters it.
 */
package com.oplus.cardigitalkey

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Binder
import android.os.IBinder

import apdu.exec.DownloadAppletExec
import apdu.exec.DownloadTmsAppletExec

import app.cardkey.task.SelectTask
import app.cardkey.task.StoreDataTask
import app.cardkey.task.UpdateAppletTask
import app.carkey.crypto.CertificateHelper
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.callback.DigitalKeyCallbackWrapper
import com.oplus.cardigitalkey.dkf.callback.DigitalKeyEventCallbackWrapper
import com.oplus.cardigitalkey.dkf.callback.VehicleConnectionStatusCallback
import com.oplus.cardigitalkey.dkf.event.CarKeyBroadcastReceiver
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.task.net.InstallAppletNetTask
import com.oplus.cardigitalkey.dkf.task.net.QueryCertNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.CardApduBuilder
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

import java.security.interfaces.ECPublicKey
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyFramework
import org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback
import org.solrafen.android.ccc.digitalkey.ISharingEventCallback
import org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData

class CarDigitalKeyService : Service() {
    /**
     * Companion state is process-wide, so every service instance and every caller of these
     * functions sees the same flag and latch.
     */
    companion object {
        private const val TAG = "CarDigitalKeyService"

        /**
         * Raised while the applet install is running after the network check passes, and lowered
         * again on most exits and by the latch helpers; isCallbackDone exposes it to other code.
         */
        private var callbackDone = false

        /**
         * Volatile so that a thread blocked in waitForChannel and the thread calling
         * notifyCallbackDone or resetLatch see the same latch reference; null means nothing is
         * armed.
         */
        @Volatile
        private var latch: CountDownLatch? = null

        /**
         * Returns true when the applet can be used, false on any failed step, and records a
         * post-init code in DigitalKeyStatistics for most failures. The steps run in order: the
         * user statement check, the net-access switch, an applet SELECT unless the install is
         * already recorded, then for a missing applet the network check, the download, network
         * personalization, the CA query and the store-data write. Each later step needs the one
         * before it, so an early return leaves the applet absent or unpersonalized, and the next
         * call starts again from the SELECT.
         */
        fun checkAndInstallDka(): Boolean {
            Logger2.info(TAG, "checkAndInstallDka")
            // Without agreement to the user statement nothing touches the secure element or the
            // network, and the caller gets false.
            if (!StatementHelper.isAgreeUserStatement(AppUtil.getAppContext())) {
                Logger2.error(TAG, "Not agree user statement")
                DigitalKeyStatistics.setPostInitCode("CODE_NOT_AGREE_USER_AGREEMENT")
                return false
            }
            // With net access switched off the method returns true at once, before any SELECT or
            // install, so callers carry on as if the applet were ready.
            if (!ConfigUtil.isNetAccessEnabled()) {
                Logger2.error(TAG, "checkAndInstallDka enter, persist.sys.ccc_net_access: ${ConfigUtil.isNetAccessEnabled()}")
                return true
            }
            // When the install is already recorded, the SELECT is skipped and the literal "9000"
            // is used, which sends control straight to the already-present branch. For example,
            // after one successful install later calls cost no APDU exchange.
            val semHasDka = CarKeyConfigureManager.isDkaInstalled()

            // The SELECT response's status word is turned into hex. The branches below compare it
            // case-insensitively, so "6a82" and "6A82" match alike.
            var result = if (!semHasDka) ByteUtils.toHex(
                SelectTask(
                    AppUtil.getAppContext(),
                    TlvTags.aid
                ).select()
            ).takeLast(4) else "9000"
            // takeLast(4) keeps the final four hex characters, and the branches below read them as
            // the status word. For example, a response ending in bytes 6A 82 gives "6a82", which
            // matches the not-found branch.
            Logger2.info(TAG, "Select DKA result = $result")
            // 6A82: the applet was not found in the SE
            return if (result.equals("6A82", true)) {
                // The version logged here is the last entry of UpdateAppletTask.appletVersions,
                // which is the same entry passed to DownloadAppletExec below. An empty version
                // list would throw here, before any download starts.
                Logger2.info(
                    TAG,
                    "download dka version ${UpdateAppletTask.appletVersions[UpdateAppletTask.appletVersions.size - 1]}"
                )

                // A missing network ends the install before any download, because the TSM
                // personalization and certificate query later need it. Otherwise callbackDone is
                // raised for the whole install.
                if (!hasNetworkConnection()) {
                    Logger2.error(TAG, "network is not connected")
                    DigitalKeyStatistics.setPostInitCode("CODE_NETWORK_DISCONNECTED")
                    setCallbackDone(false)
                    return false
                } else {
                    setCallbackDone(true)
                }
                var semsStatus = 0
                // On the NXP_SN220 chipset the download is skipped entirely and semsStatus stays
                // 0, so control goes straight to network personalization.
                if (ConfigUtil.getChipsetType() != ConfigUtil.CHIPSET_TYPE.NXP_SN220) {

                    Logger2.info(TAG, "chipset name =  ${ConfigUtil.getChipsetType()}")
                    // The persisted "success" marker survives process restarts. Once a download
                    // has succeeded, later calls skip straight to personalization, so a failure
                    // there retries only that part.
                    if (CarKeyConfigureManager.getDkaDownloadStatus() != "success") {
                        // At most two download attempts are made. For example, if attempt 0
                        // returns non-zero and attempt 1 returns 0, the marker is saved and the
                        // loop ends after about one second of waiting.
                        for (i in 0..1) {
                            Logger2.error(
                                TAG,
                                "DKA is not exist in SE! Try to install with index $i"
                            )
                            // The TMS_THN31S chipset uses its own download executor with only a
                            // boolean argument. Every other chipset that reaches here downloads
                            // the newest entry of appletVersions.
                            semsStatus = if (ConfigUtil.getChipsetType() == ConfigUtil.CHIPSET_TYPE.TMS_THN31S) {
                                DownloadTmsAppletExec(AppUtil.getAppContext()).execute(
                                    false
                                )
                            } else {
                                DownloadAppletExec(AppUtil.getAppContext()).execute(
                                    UpdateAppletTask.appletVersions[UpdateAppletTask.appletVersions.size - 1],
                                    false
                                )
                            }

                            // A status of 0 is the only one treated as success, and only it writes
                            // the persisted marker that lets later calls skip this loop.
                            if (semsStatus == 0) {
                                CarKeyConfigureManager.saveDkaDownloadStatus("success")
                                break
                            }
                            // The one-second pause follows every failed attempt, including the
                            // second. Two failures therefore cost about two seconds before the
                            // status check below.
                            Thread.sleep(1000)
                            Logger2.error(
                                TAG,
                                "Install sems faild, wait a moment and retry again"
                            )
                        }
                    }

                    // A non-zero status after the loop aborts the install, except status 3. The
                    // log ties status 3 to an applet that is already installed but not yet
                    // personalized, so personalization still runs for it.
                    if (semsStatus != 0) {
                        Logger2.error(TAG, "DKA download failed, semsResult: $semsStatus")
                        if (semsStatus != 3) {
                            Logger2.error(
                                TAG,
                                "download applet failed, return false"
                            )
                            DigitalKeyStatistics.setPostInitCode("CODE_DOWNLOAD_APPLET_FAIL")
                            return false
                        }
                        Logger2.error(
                            TAG,
                            "NXP_SN100: may return 6985(semsStatus 3) if dka sems have been install(not Persionalized yet)"
                        )
                    }

                }

                Logger2.debug(TAG, "Persionalized applet through tsm")
                // Personalization runs over the network whether the applet was just downloaded,
                // was already downloaded, or was never downloaded on the NXP_SN220 path. A false
                // result ends the install, and the persisted download marker is left as it was.
                val installResult = InstallAppletNetTask().execute(true, "ccc")

                if (!installResult) {
                    Logger2.error(
                        TAG,
                        "applet Personalized failed, return false"
                    )
                    DigitalKeyStatistics.setPostInitCode("CODE_INSTALL_APPLET_NET_TASK_FAIL")
                    setCallbackDone(false)
                    return false
                }

                Logger2.info(TAG, "Store device oem ca public key to dka")
                // A null certificate ends the install after personalization has already succeeded,
                // so the applet stays personalized but without the stored key, and install status
                // is not saved.
                val oemCa =
                    QueryCertNetTask().execute("BMW1", 0, null)
                if (oemCa == null) {
                    Logger2.error(TAG, "device oem ca is null, return false")
                    DigitalKeyStatistics.setPostInitCode("CODE_QUERY_CERT_NET_TASK_FAIL + DEVICE_OEM_CA")
                    setCallbackDone(false)
                    return false
                }
                // The certificate's public key must be an EC key: the cast throws
                // ClassCastException for any other key type, and nothing here catches it.
                val deviceCAPublicKey = CertificateHelper.encodePublicKey(oemCa.publicKey as ECPublicKey)
                Logger2.info(TAG, "device oem ca pk is " + ByteUtils.toHex(deviceCAPublicKey))

                // The encoded key is written to the applet through a task that uses an executor
                // from Scp03Executors. Only a true result from storeData lets the install status
                // be saved.
                val storeDataTask = StoreDataTask(
                    deviceCAPublicKey,
                    AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()
                )
                val result1 = storeDataTask.storeData()
                if (!result1) {
                    Logger2.error(TAG, "Store device oem ca cert pk failed.")
                    setCallbackDone(false)
                    return false
                }
                // Install status is recorded only after every step has succeeded. Later calls then
                // read it through isDkaInstalled and skip the SELECT.
                CarKeyConfigureManager.saveDkaInstallStatus(true)
                setCallbackDone(false)
                true
            } else if (result.equals("9000", true)) {
                Logger2.debug(TAG, "DKA have existed in SE! check whether upgrade")
                setCallbackDone(true)
                // Install status is written only when a real SELECT found the applet; when the
                // status came from the stored flag there is nothing new to record.
                if (!semHasDka) {
                    CarKeyConfigureManager.saveDkaInstallStatus(true)
                }
                setCallbackDone(false)
                true
            } else {
                // Any status word other than 6A82 or 9000, for example 6999, is treated as a
                // failed presence check and returns false without trying an install.
                Logger2.error(TAG, "Prepare DKA to SE exception !")
                DigitalKeyStatistics.setPostInitCode("CODE_CHECK_DKA_PRESENCE_FAIL")
                setCallbackDone(false)
                false
            }
        }

        /**
         * Plain read of the shared flag, with no synchronization beyond what the field itself
         * provides.
         */
        fun isCallbackDone(): Boolean {
            return callbackDone
        }

        fun setCallbackDone(value: Boolean) {
            callbackDone = value
        }

        /**
         * Must run before the operation that will call notifyCallbackDone. It lowers the flag and
         * installs a fresh one-count latch, replacing any latch that is still armed.
         */
        fun resetLatch() {
            Logger2.debug(TAG, "resetCountDownLatch")
            setCallbackDone(false)
            latch = CountDownLatch(1)
        }

        /**
         * Returns true when no latch is armed or the latch is released within 60 seconds. It
         * returns false on timeout or interruption, and in every path that reaches a latch it
         * lowers the flag and disarms the latch.
         */
        fun waitForChannel(): Boolean {
            return try {
                var result = true
                // With no armed latch, result keeps its initial true and the wait is skipped. For
                // example, a notifyCallbackDone that ran before this call has already nulled the
                // latch, so the call returns true at once.
                latch?.takeIf { it != null }?.let {
                    // await returns false if the count is still 1 after 60000 ms, and that false
                    // is what the caller sees.
                    result = it.await(60000, TimeUnit.MILLISECONDS)
                    Logger2.debug(TAG, "check channel $result")
                    setCallbackDone(false)
                    // The latch is dropped after one wait, so a second waitForChannel without
                    // another resetLatch returns true immediately.
                    latch = null
                }
                result
            } catch (ex: InterruptedException) {
                // An interrupted wait reports false and lowers the flag but leaves the latch
                // armed, so a later notifyCallbackDone or resetLatch still has something to act
                // on.
                setCallbackDone(false)
                false
            }
        }

        /**
         * Releases a thread blocked in waitForChannel. With no latch armed, the countDown is
         * skipped through the safe call and only the flag and reference are cleared.
         */
        fun notifyCallbackDone() {
            Logger2.debug(TAG, "callbackDone")
            latch?.countDown()
            setCallbackDone(false)
            // Clearing the reference after counting down means a later waitForChannel finds no
            // latch and returns true without blocking.
            latch = null
        }

        /**
         * Checks every network the ConnectivityManager reports and returns true on the first one
         * in the CONNECTED state; an empty list gives false.
         */
        fun hasNetworkConnection(): Boolean {
            val connectivityManager = AppUtil.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager.allNetworkInfo.forEach {
                if (it.state == NetworkInfo.State.CONNECTED) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * Created once in onCreate and handed to every client by onBind, so all bound apps share this
     * one binder instance.
     */
    lateinit var mBinder: DigitalKeyBinder
    /**
     * Non-null only while a receiver registered by this service is held, which lets onStartCommand
     * avoid registering a second one.
     */
    private var receiver: CarKeyBroadcastReceiver? = null

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, so reaching the
     * return inside the try means the wallet app is installed.
     */
    private fun checkWalletPackage(): Boolean {
        try {
            packageManager.getPackageInfo("com.jalrovik.wallet", 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            Logger2.error(TAG, "com.jalrovik.wallet is not found: $e")
        }
        return false
    }

    /**
     * The binder must exist before onBind can run, and the receiver is registered here so
     * broadcasts are handled even before any client binds.
     */
    override fun onCreate() {
        super.onCreate()
        mBinder = DigitalKeyBinder(this)
        registerReceiver2()
    }

    /**
     * Releases manager state in a fixed order: endpoints are reset, the API event manager is
     * released, SCP03 keys are cleared, and BLE is released, before the receiver is unregistered.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger2.debug(TAG, "onDestroy()")
        ConfigureManager.getPublicDataList()
        CarKeyEndpointManager.reset()
        CarKeyApiEventManager.release()
        CarKeyConfigureManager.clearScp03Keys()
        CarKeyBleManager.release()
        // Copied into a local so the null check and the unregister use the same reference even if
        // the field changes.
        val registeredReceiver = receiver
        if (registeredReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that case is logged rather than allowed to crash teardown.
            try {
                unregisterReceiver(registeredReceiver)
            } catch (e: IllegalArgumentException) {
                Logger2.error(TAG, "Receiver not registered.")
            }
        }
    }

    /**
     * A started service keeps its receiver from onCreate, so registration here happens only when
     * the field is still null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (receiver == null) {
            registerReceiver2()
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every bind returns the same binder built in onCreate; the calling package is only logged
     * here, and access checks happen per call inside the binder.
     */
    override fun onBind(intent: Intent): IBinder {
        Logger2.debug(TAG, "binder = " + intent.component?.packageName)
        return mBinder ?: throw UnsupportedOperationException("Cannot bind to  $TAG")
    }

    /**
     * Listens for Bluetooth bond changes, two UWB actions, NFC adapter state and connectivity
     * changes, and hands all of them to a single CarKeyBroadcastReceiver.
     */
    private fun registerReceiver2() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        intentFilter.addAction("uwb.intent.action.UWB_SESSION_STATE")
        intentFilter.addAction("uwb.intent.action.UWB_DEVICE_STATE")
        intentFilter.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Each call creates a new receiver and overwrites the field, so onDestroy can only
        // unregister the most recent one.
        receiver = CarKeyBroadcastReceiver()
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach the receiver, which the
        // custom UWB actions need since the system does not send them.
        this.registerReceiver(
            receiver, intentFilter, Context.RECEIVER_EXPORTED
        )
    }

    /**
     * Implements the framework AIDL stub. Each method reads the caller's UID first, because
     * Binder.getCallingUid only names the remote caller while the transaction is being handled,
     * and all access checks and per-app state are keyed by that name.
     */
    @SuppressLint("UseCheckPermission")
    inner class DigitalKeyBinder(private val mService: CarDigitalKeyService) :
        IDigitalKeyFramework.Stub() {

        /**
         * Needs the WRITE permission. The sharing URL, SSO id, PIN flag, caller name and raw
         * callback go to CarKeyApiEventManager without a callback wrapper.
         */
        override fun acceptSharingSession(
            sharingUrl: Uri,
            ssoid: String,
            needPin: Boolean,
            callback: IDigitalKeyCallback
        ) {
            // getNameForUid returns the package name, or for apps in a shared user ID the shared
            // user name with the UID. Kotlin's toString turns a null result into the text "null",
            // which is then what gets checked and forwarded.
            val packageName: String = this@CarDigitalKeyService.applicationContext.packageManager
                .getNameForUid(Binder.getCallingUid())
                .toString()
            Logger2.info(TAG, "acceptSharingSession is $packageName")
            // The check is called as a plain statement, so any rejection has to take effect inside
            // verifyAppAccess itself; after it returns, forwarding always follows.
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.acceptSharingSession(
                sharingUrl,
                ssoid,
                needPin,
                packageName,
                callback
            )
        }

        /**
         * Needs WRITE. Only the caller name and the raw callback are forwarded, so the pending key
         * creation to cancel is identified by the calling app alone.
         */
        override fun cancelCreateKey(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "cancelCreateKey is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.cancelCreateKey(packageName, callback)
        }

        /**
         * Cancelling a sharing session by id needs the PRIVILEGED permission, a higher level than
         * the WRITE used for accepting one.
         */
        override fun cancelSharingSession(sessionId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "cancelSharingSession is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.cancelSharingSession(sessionId, packageName, callback)
        }

        /**
         * Same PRIVILEGED check as cancelling by session id, but the session is found through its
         * mailbox id.
         */
        override fun cancelSharingSessionByMailboxId(
            mailboxId: String,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "cancelSharingSessionByMailboxId is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.cancelSharingSessionByMailboxId(mailboxId, packageName, callback)
        }

        /**
         * Needs WRITE. Requests are turned away with error 21012 when CardApduBuilder reports it
         * is not available; otherwise the include and exclude lists and the unsubscribe flag are
         * forwarded unchanged.
         */
        override fun changeRkeStatusSubscription(
            digitalKeyId: String,
            excludeIds: IntArray,
            includeIds: IntArray,
            unsubscribe: Boolean,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "changeRkeStatusSubscription is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )

            // The availability check comes after the permission check, so a caller without
            // permission never learns whether APDU access is available.
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }

            CarKeyApiEventManager.changeRkeStatusSubscription(
                packageName,
                digitalKeyId,
                excludeIds,
                includeIds,
                unsubscribe,
                DigitalKeyCallbackWrapper("changeRkeStatusSubscription", callback)
            )
        }

        /**
         * Needs READ. The caller name is logged and checked but not forwarded, so the manager sees
         * only the key id and the wrapped callback.
         */
        override fun checkAuthorizations(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "checkAuthorizations is $packageName, $digitalKeyId")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.checkAuthorizations(
                digitalKeyId,
                DigitalKeyCallbackWrapper("checkAuthorizations", callback)
            )
        }

        /**
         * Needs READ, with no availability gate, unlike the setter
         * setUserAuthenticationGracePeriod, which requires APDU access.
         */
        override fun checkUserAuthenticationGracePeriod(
            digitalKeyId: String,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "checkUserAuthenticationGracePeriod is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.checkUserAuthenticationGracePeriod(
                digitalKeyId,
                DigitalKeyCallbackWrapper("checkUserAuthenticationGracePeriod", callback)
            )
        }

        override fun confirmDigitalKeySharing(sessionId: String, callback: IDigitalKeyCallback) {
        }

        /**
         * Needs WRITE and APDU availability; without availability the client receives error 21012
         * and the manager is never called.
         */
        override fun connectVehicle(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "connectVehicle is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )

            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }

            // The caller name comes before the key id here, the reverse of disconnectVehicle, so
            // the two calls are not interchangeable.
            CarKeyApiEventManager.connectVehicle(
                packageName,
                digitalKeyId,
                DigitalKeyCallbackWrapper("connectVehicle", callback)
            )
        }

        /**
         * Needs WRITE and APDU availability. The step id, parameters and data are passed through
         * untouched for the manager to match against a running remote keyless entry action.
         */
        override fun continueRkeAction(
            digitalKeyId: String,
            passedStepId: Int,
            parameters: Int,
            data: ByteArray,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "continueRkeAction is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.continueRkeAction(
                packageName,
                digitalKeyId,
                passedStepId,
                parameters,
                data,
                DigitalKeyCallbackWrapper("continueRkeAction", callback)
            )
        }

        /**
         * Uses checkCallerPermission with PRIVILEGED instead of verifyAppAccess, and passes the
         * raw callback. The key identifier may be null and is forwarded as null.
         */
        override fun createDigitalKey(
            paringPassword: String,
            diginalKeyIdentifier: String?,
            vehicleBrandIdentifier: String,
            ssoid: String,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.debug(
                TAG,
                "createDigitalKey is $packageName, vehicleBrandIdentifier = $vehicleBrandIdentifier"
            )
            // Key creation is the one kind of call here that goes through checkCallerPermission
            // rather than verifyAppAccess.
            CarKeyConfigureManager.checkCallerPermission(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )

            CarKeyApiEventManager.createDigitalKey(
                paringPassword,
                diginalKeyIdentifier,
                vehicleBrandIdentifier,
                packageName,
                ssoid,
                callback
            )
        }

        /**
         * The Bluetooth variant of createDigitalKey, with the same PRIVILEGED caller check. The
         * Bluetooth device is passed as the last argument after the callback.
         */
        override fun createDigitalKeyBle(
            paringPassword: String,
            digitalKeyIdentifier: String?,
            vehicleBrandIdentifier: String,
            ssoid: String,
            callback: IDigitalKeyCallback,
            device: BluetoothDevice
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "createDigitalKeyBle is $packageName")
            CarKeyConfigureManager.checkCallerPermission(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )

            CarKeyApiEventManager.createDigitalKeyBle(
                paringPassword,
                digitalKeyIdentifier,
                vehicleBrandIdentifier,
                packageName,
                ssoid,
                callback,
                device
            )
        }

        /**
         * Needs WRITE and APDU availability. Arguments are ordered key id then caller name, the
         * opposite of connectVehicle.
         */
        override fun disconnectVehicle(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "disconnectVehicle is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.disconnectVehicle(
                digitalKeyId,
                packageName,
                DigitalKeyCallbackWrapper("disconnectVehicle", callback)
            )
        }

        /**
         * Needs READ and forwards key id, caller name and a wrapped callback; no APDU availability
         * check is made.
         */
        override fun getDigitalKey(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getDigitalKey is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getDigitalKey(
                digitalKeyId,
                packageName,
                DigitalKeyCallbackWrapper("getDigitalKey", callback)
            )
        }

        /**
         * Reading a sharing session needs PRIVILEGED, the same as cancelling one, and the raw
         * callback is forwarded.
         */
        override fun getSharingSession(sessionId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getSharingSession is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.getSharingSession(sessionId, packageName, callback)
        }

        /**
         * The mailbox-id form of getSharingSession, with the same PRIVILEGED check and raw
         * callback.
         */
        override fun getSharingSessionByMailboxId(mailboxId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getSharingSessionByMailboxId is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.getSharingSessionByMailboxId(mailboxId, packageName, callback)
        }

        /**
         * Needs READ. The arbitrary data is forwarded as given, and the manager produces the
         * signature through the wrapped callback.
         */
        override fun getSignature(
            digitalKeyId: String,
            arbitrary_data: ByteArray,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getSignature is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getSignature(
                digitalKeyId,
                arbitrary_data,
                packageName,
                DigitalKeyCallbackWrapper("getSignature", callback)
            )
        }


        /**
         * Needs READ and forwards key id and caller name with a callback wrapper labelled
         * getSupportCapacity.
         */
        override fun getSupportCapacity(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "isSupportCapacity is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getSupportCapacity(
                digitalKeyId,
                packageName,
                DigitalKeyCallbackWrapper("getSupportCapacity", callback)
            )
        }

        /**
         * Needs READ and reuses the manager's getVehicleStatus, but with a
         * VehicleConnectionStatusCallback in place of the usual wrapper and without the APDU
         * availability gate that getVehicleStatus applies.
         */
        override fun getVehicleConnectionStatus(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getSupportCapacity is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getVehicleStatus(packageName, digitalKeyId, VehicleConnectionStatusCallback(callback))
        }

        /**
         * Needs READ; forwards key id and caller name with no APDU availability check.
         */
        override fun getVehicleProprietaryData(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getVehicleProprietaryData is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getVehicleProprietaryData(
                digitalKeyId,
                packageName,
                DigitalKeyCallbackWrapper("getVehicleProprietaryData", callback)
            )
        }

        /**
         * Needs READ and APDU availability. It shares the manager call with
         * getVehicleConnectionStatus, and the result differs only through the callback type
         * passed.
         */
        override fun getVehicleStatus(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getVehicleStatus is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.getVehicleStatus(packageName, digitalKeyId, DigitalKeyCallbackWrapper("getVehicleStatus", callback))
        }

        /**
         * Needs READ. Nothing identifying the caller or a key is forwarded, so the answer
         * describes the device rather than a key.
         */
        override fun getWirelessCapabilities(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getWirelessCapabilities is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.getWirelessCapabilities(
                DigitalKeyCallbackWrapper(
                    "getWirelessCapabilities",
                    callback
                )
            )
        }

        /**
         * Needs READ. The wallet package must be installed before the manager is asked at all.
         */
        override fun isCreateDigitalKeyPossible(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "isCreateDigitalKeyPossible is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            val isInstalled = this@CarDigitalKeyService.checkWalletPackage()

            Logger2.debug(TAG, "com.jalrovik.wallet isInstalled = $isInstalled")
            // A missing wallet app is reported as integer result 7 straight to the client's
            // callback, skipping the wrapper and the manager.
            if (!isInstalled) {
                callback.onIntegerResult(7)
                return
            }
            CarKeyApiEventManager.isCreateDigitalKeyPossible(
                DigitalKeyCallbackWrapper(
                    "isCreateDigitalKeyPossible",
                    callback
                )
            )
        }

        /**
         * Needs READ and forwards only the wrapped callback, so the answer does not depend on the
         * caller.
         */
        override fun isSupportedByDevice(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "isSupportedByDevice is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.isSupportedByDevice(
                DigitalKeyCallbackWrapper(
                    "isSupportedByDevice",
                    callback
                )
            )
        }

        /**
         * Needs READ. The caller name is forwarded so the manager can scope the listed key ids to
         * that app.
         */
        override fun listDigitalKeyIds(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "listDigitalKeyIds is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.listDigitalKeyIds(
                packageName,
                DigitalKeyCallbackWrapper("listDigitalKeyIds", callback)
            )
        }

        /**
         * Needs PRIVILEGED and passes the raw callback together with the caller name.
         */
        override fun listSharingMailboxIds(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "listSharingMailboxIds is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.listSharingMailboxIds(packageName, callback)
        }

        /**
         * Needs PRIVILEGED, the same as the mailbox listing, with the raw callback.
         */
        override fun listSharingSessionIds(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "listSharingSessionIds is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.listSharingSessionIds(packageName, callback)
        }

        /**
         * Needs WRITE. The action string and the nullable data are passed through as given,
         * followed by the caller name and the raw callback.
         */
        override fun managerKeyRequest(
            digitalKeyId: String,
            action: String,
            data: String?,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "managerKeyRequest is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.managerKeyRequest(
                digitalKeyId,
                action,
                data,
                packageName,
                callback
            )
        }

        /**
         * Needs WRITE and forwards mailbox id, caller name and raw callback.
         */
        override fun notifyMailboxDeleted(mailboxId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "notifyMailboxDeleted is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.notifyMailboxDeleted(mailboxId, packageName, callback)
        }

        /**
         * The update counterpart of notifyMailboxDeleted, with the same WRITE check and argument
         * order.
         */
        override fun notifyMailboxUpdated(mailboxId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "notifyMailboxUpdated is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.notifyMailboxUpdated(mailboxId, packageName, callback)
        }

        /**
         * The key id is logged before the caller is resolved. The call needs PRIVILEGED, the
         * strictest verifyAppAccess level, and uses a wrapped callback.
         */
        override fun openBluetooth(digitalKeyId: String, callback: IDigitalKeyCallback) {
            Logger2.info(TAG, "openBluetooth: $digitalKeyId")

            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.openBluetooth(digitalKeyId, packageName, DigitalKeyCallbackWrapper("openBluetooth", callback))
        }

        /**
         * Needs WRITE and forwards the URL with the caller name and raw callback; unlike
         * acceptSharingSession it takes no SSO id or PIN flag.
         */
        override fun redeemSharingSession(sharingUrl: Uri, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "redeemSharingSession is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.redeemSharingSession(sharingUrl, packageName, callback)
        }

        /**
         * Needs WRITE. Event callbacks get a DigitalKeyEventCallbackWrapper labelled with this
         * method, registered under both key id and caller name.
         */
        override fun registerDigitalKeyEventCallback(
            digitalKeyId: String,
            eventCallback: IDigitalKeyEventCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "registerDigitalKeyEventCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.registerDigitalKeyEventCallback(
                digitalKeyId,
                packageName,
                DigitalKeyEventCallbackWrapper("registerDigitalKeyEventCallback", eventCallback)
            )
        }

        /**
         * Needs WRITE. Registration is keyed by caller name and key id, and the raw RKE callback
         * is stored.
         */
        override fun registerRkeCallback(
            digitalKeyId: String,
            callback: IDigitalKeyRkeCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "registerRkeCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            // Unlike the other APDU-gated calls, this returns without telling the client anything,
            // since there is no result callback to report an error through.
            if (!CardApduBuilder.isAvailable()) {
                return
            }
            CarKeyApiEventManager.registerRkeCallback(packageName, digitalKeyId, callback)
        }

        override fun registerSharingEventCallback(
            sessionId: String,
            eventCallback: ISharingEventCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "registerSharingEventCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
        }

        /**
         * Needs READ. The vehicle status callback is registered raw, keyed by caller name and key
         * id.
         */
        override fun registerVehicleStatus(
            digitalKeyId: String,
            callback: IVehicleStatusCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "registerVehicleStatus is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            // When APDU access is unavailable the registration is silently skipped, so the
            // client's callback never fires.
            if (!CardApduBuilder.isAvailable()) {
                return
            }
            CarKeyApiEventManager.registerVehicleStatus(packageName, digitalKeyId, callback)
        }

        /**
         * Needs PRIVILEGED. The key configuration is forwarded as received, and the request
         * carries no PIN flag.
         */
        override fun requestDigitalKeySharing(
            digitalKeyId: String,
            keyConfigurationData: KeyConfigurationData,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "requestDigitalKeySharing is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.requestDigitalKeySharing(
                digitalKeyId,
                keyConfigurationData,
                packageName,
                callback
            )
        }


        /**
         * Same as requestDigitalKeySharing but also carries the PIN flag; the needPin value is
         * logged before the permission check.
         */
        override fun requestDigitalKeySharingWithPin(
            digitalKeyId: String,
            keyConfigurationData: KeyConfigurationData,
            needPin: Boolean,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(
                TAG,
                "requestDigitalKeySharing is $packageName, needPin is $needPin"
            )
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.requestDigitalKeySharingWithPin(
                digitalKeyId,
                keyConfigurationData,
                needPin,
                packageName,
                callback
            )
        }

        /**
         * Needs only READ and forwards the caller name with a wrapped callback.
         */
        override fun requestPermissions(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "requestPermissions is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ",
                packageName
            )
            CarKeyApiEventManager.requestPermissions(
                packageName,
                DigitalKeyCallbackWrapper("requestPermissions", callback)
            )
        }

        /**
         * Needs WRITE and APDU availability. Mode and subscription id are logged, then forwarded
         * after caller name and key id.
         */
        override fun requestRkeAction(
            digitalkeyId: String,
            mode: Int,
            permissionSubscriptionId: Int,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "requestRkeAction is " + mode + " " + permissionSubscriptionId + " $ " + packageName)
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.requestRkeAction(
                packageName,
                digitalkeyId,
                mode,
                permissionSubscriptionId,
                DigitalKeyCallbackWrapper("requestRkeAction", callback)
            )
        }

        /**
         * A fixed form of requestRkeStatus that always asks for every status: an empty id array
         * and an all-status flag of true.
         */
        override fun requestRkeAllStatus(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "requestRkeAllStatus is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            // The empty array together with true is the same pair requestRkeStatus produces when a
            // client passes an empty array.
            CarKeyApiEventManager.requestRkeStatus(
                packageName,
                digitalKeyId,
                IntArray(0),
                true,
                DigitalKeyCallbackWrapper("requestRkeAllStatus", callback)
            )
        }

        /**
         * Needs WRITE and APDU availability. The nullable id list is normalised before forwarding,
         * so the manager always receives a non-null array.
         */
        override fun requestRkeStatus(
            digitalKeyId: String,
            statusIds: IntArray?,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "requestRkeStatus is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            // Only a non-null empty array means all statuses. For example, an empty array gives an
            // empty array with true, null gives an empty array with false, and [1, 2] gives those
            // ids with false.
            val isAllStatus = statusIds != null && statusIds.isEmpty()
            CarKeyApiEventManager.requestRkeStatus(
                packageName,
                digitalKeyId,
                if (statusIds != null) statusIds else IntArray(0),
                isAllStatus,
                DigitalKeyCallbackWrapper("requestRkeStatus", callback)
            )
        }


        /**
         * Needs WRITE. The payload is forwarded with the key id only; the caller name is checked
         * but not passed on.
         */
        override fun sendDigitalKeyPassThroughCmd(digitalKeyId: String, payload: ByteArray, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "sendDigitalKeyPassThroughCmd is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.sendDigitalKeyPassThroughCmd(
                digitalKeyId,
                payload,
                DigitalKeyEventCallbackWrapper("sendDigitalKeyPassThroughCmd", callback)
            )
        }

        /**
         * Needs WRITE. The method code and payload go to the manager with an event callback
         * wrapper; no APDU availability gate applies.
         */
        override fun sendDigitalKeyRkeCmd(digitalKeyId: String, method: Int, payload: ByteArray, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "sendDigitalKeyRkeCmd is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.sendDigitalKeyRkeCmd(
                digitalKeyId,
                method,
                payload,
                DigitalKeyEventCallbackWrapper("sendDigitalKeyRkeCmd", callback)
            )
        }

        /**
         * Needs WRITE. Caller name, key id, message bytes and the raw callback are forwarded in
         * that order.
         */
        override fun sendVehicleOemAppMessage(digitalKeyId: String, message: ByteArray, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "getSupportCapacity is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.sendVehicleOemAppMessage(packageName, digitalKeyId, message, callback)
        }

        /**
         * Needs WRITE. The policy flag is not tied to a key id, and only the flag and a wrapped
         * event callback are forwarded.
         */
        override fun setDigitalKeyNewVehiclePolicy(allowNewVehicleConnection: Boolean, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setDigitalKeyNewVehiclePolicy is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.setDigitalKeyNewVehiclePolicy(
                allowNewVehicleConnection,
                DigitalKeyEventCallbackWrapper("setDigitalKeyNewVehiclePolicy", callback)
            )
        }

        /**
         * Needs WRITE. A null key id is accepted and forwarded as null together with the preferred
         * flag.
         */
        override fun setDigitalKeyPreferred(digitalKeyId: String?, preferred: Boolean, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setDigitalKeyPreferred is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.setDigitalKeyPreferred(
                digitalKeyId,
                preferred,
                DigitalKeyEventCallbackWrapper("setDigitalKeyPreferred", callback)
            )
        }

        /**
         * Needs WRITE and forwards the integer configuration with a wrapped event callback,
         * without the caller name.
         */
        override fun setDigitalKeyRkeAuthConfig(authConfig: Int, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setDigitalKeyRkeAuthConfig is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.setDigitalKeyRkeAuthConfig(
                authConfig,
                DigitalKeyEventCallbackWrapper("setDigitalKeyRkeAuthConfig", callback)
            )
        }

        /**
         * Needs WRITE. Policy id and value are forwarded as a pair with no range check here.
         */
        override fun setDigitalKeyUaPolicy(uaPolicyId: Int, uaPolicyValue: Int, callback: IDigitalKeyEventCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setDigitalKeyUaPolicy is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.setDigitalKeyUaPolicy(
                uaPolicyId,
                uaPolicyValue,
                DigitalKeyEventCallbackWrapper("setDigitalKeyUaPolicy", callback)
            )
        }

        /**
         * Needs WRITE and APDU availability. The grace period is forwarded as a Long without range
         * checks.
         */
        override fun setUserAuthenticationGracePeriod(
            digitalKeyId: String,
            gracePeriod: Long,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setUserAuthenticationGracePeriod is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.setUserAuthenticationGracePeriod(
                digitalKeyId,
                gracePeriod,
                packageName,
                DigitalKeyCallbackWrapper("setUserAuthenticationGracePeriod", callback)
            )
        }

        /**
         * Needs WRITE with no availability gate. The policy string is forwarded with the caller
         * name and raw callback.
         */
        override fun setUserAuthenticationPolicy(digitalKeyId: String, userAuthPolicy: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "setUserAuthenticationPolicy is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.setUserAuthenticationPolicy(
                digitalKeyId,
                userAuthPolicy,
                packageName,
                callback
            )
        }

        /**
         * Needs WRITE and APDU availability. The action and distance integers are forwarded after
         * caller name and key id.
         */
        override fun stopRkeAction(
            digitalKeyId: String,
            action: Int,
            distance: Int,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "stopRkeAction is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            if (!CardApduBuilder.isAvailable()) {
                callback.onRemoteError(21012)
                return
            }
            CarKeyApiEventManager.stopRkeAction(
                packageName,
                digitalKeyId,
                action,
                distance,
                DigitalKeyCallbackWrapper("stopRkeAction", callback)
            )
        }

        /**
         * Needs only WRITE, while terminating a single key through terminateDigitalKey needs
         * PRIVILEGED. The caller name scopes which keys are affected.
         */
        override fun terminateAllDigitalKey(callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "terminateAllDigitalKey is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.terminateAllDigitalKey(packageName, callback)
        }

        /**
         * Needs PRIVILEGED; key id, caller name and raw callback are forwarded.
         */
        override fun terminateDigitalKey(digitalKeyId: String, callback: IDigitalKeyCallback) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "terminateDigitalKey is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_PRIVILEGED",
                packageName
            )
            CarKeyApiEventManager.terminateDigitalKey(digitalKeyId, packageName, callback)
        }

        /**
         * Needs WRITE. Both the owner key id and the friend key id are forwarded, in that order,
         * before the caller name.
         */
        override fun terminateSharedDigitalKey(
            ownerDigitalKeyId: String,
            friendDigitalKeyId: String,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "terminateSharedDigitalKey is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.terminateSharedDigitalKey(
                ownerDigitalKeyId,
                friendDigitalKeyId,
                packageName,
                callback
            )
        }

        /**
         * Needs WRITE. It removes by key id and caller name, the same pair
         * registerDigitalKeyEventCallback registers under.
         */
        override fun unregisterDigitalKeyEventCallback(digitalKeyId: String) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "unregisterDigitalKeyEventCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.unregisterDigitalKeyEventCallback(digitalKeyId, packageName)
        }

        /**
         * Argument order is caller name then key id, matching registerRkeCallback.
         */
        override fun unregisterRkeCallback(digitalKeyId: String) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "unregisterRkeCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.unregisterRkeCallback(packageName, digitalKeyId)
        }

        override fun unregisterSharingEventCallback(sessionId: String) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "unregisterSharingEventCallback is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
        }

        /**
         * Needs WRITE. The caller name comes first, then mailbox id and sharing data, then the raw
         * callback.
         */
        override fun writeSharingData(
            mailboxId: String,
            sharingData: String,
            callback: IDigitalKeyCallback
        ) {
            val packageName =
                this@CarDigitalKeyService.applicationContext.packageManager.getNameForUid(
                    Binder.getCallingUid()
                )
                    .toString()
            Logger2.info(TAG, "writeSharingData is $packageName")
            CarKeyConfigureManager.verifyAppAccess(
                AppUtil.getAppContext(),
                "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE",
                packageName
            )
            CarKeyApiEventManager.writeSharingData(packageName, mailboxId, sharingData, callback)
        }
    }
}
