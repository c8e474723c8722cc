/*
 * Serves the digital key framework's binder calls from one process-wide object. Each call finds
 * what it works on (the key's endpoint through CarKeyEndpointManager, a sharing dialog through
 * CarKeySharingDialogManager, or the car link through CarKeyBleConnectionManager) and answers on
 * the caller's IDigitalKeyCallback or IDigitalKeyEventCallback. Caller callbacks sit in lists
 * guarded by lock and are removed when the caller's binder dies; the endpoint map is read under
 * CarKeyEndpointManager's own lock instead. Signing, terminating and cloud key actions run on a
 * new thread per call, so those answers arrive on that thread. init must run before any other
 * call, because context is set there.
 */
package com.oplus.cardigitalkey.dkf.manager

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.Uri
import android.os.IBinder
import app.carkey.flow.BaseFlow
import app.carkey.flow.FriendSharingFlow
import app.carkey.flow.OwnerSharingFlow
import app.carkey.flow.PairingFlow
import app.carkey.provider.Scp03Executors
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.SignTask
import app.cardkey.task.TerminateDigitalKeyTask
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnectionManager
import com.oplus.cardigitalkey.dkf.callback.CarKeyCallback
import com.oplus.cardigitalkey.dkf.callback.CarKeyEventCallback
import com.oplus.cardigitalkey.dkf.callback.CarKeySharingCallback
import com.oplus.cardigitalkey.dkf.rke.CarKeySessionManager
import com.oplus.cardigitalkey.dkf.rke.CarKeySessionObserver
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpointSettingHelper
import com.oplus.cardigitalkey.dkf.task.net.ManageKeyNetTask
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyRkeStateMachine
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.CardApduBuilder
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import message.CarKeyMessageFormat
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback
import org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback
import org.solrafen.android.ccc.digitalkey.IVehicleStatusCallback
import org.solrafen.android.ccc.digitalkey.KeyConfigurationData
import kotlin.concurrent.thread

/**
 * Carries out the IDigitalKeyFramework calls: keeps the callers' callbacks (with death recipients
 * that drop them when the caller dies), creates the key state machines through
 * CarKeyEndpointManager and the sharing flows, and hands vehicle and RKE calls to the BLE link.
 * Long work (SE, cloud) runs off the binder thread.
 */
@SuppressLint("StaticFieldLeak", "MissingPermission")
object CarKeyApiEventManager {
    private const val TAG = "CarKeyApiEventManager"

    /** Callback ids of CarKeyCallback. */
    private const val ID_CREATE_KEY = 1

    /** Type ids of CarKeySharingCallback: owner session, friend mailbox, mailbox operation. */
    private const val SHARING_OWNER = 0
    private const val SHARING_FRIEND = 1
    private const val SHARING_MAILBOX = 2

    /**
     * Error codes sent to callers through onRemoteError; terminate also returns them, with 0
     * meaning success.
     */
    private const val ERROR_IN_PROGRESS = 30004
    private const val ERROR_KEY_NOT_FOUND = 30003
    private const val ERROR_SE = 30008
    private const val ERROR_CLOUD = 30017
    private const val ERROR_NOT_SUPPORTED = 30022
    private const val ERROR_VEHICLE_NOT_CONNECTED = 30025

    /**
     * Guards apiCallbacks, sharingCallbacks, eventCallbacks, vehicleStatusCallbacks and the
     * check-and-set of isPairingInProgress in startPairing; it is not used for the endpoint map,
     * which has CarKeyEndpointManager.getLock().
     */
    val lock = Any()

    /**
     * Volatile so that isCreateDigitalKeyPossible on any binder thread sees the latest value; the
     * read-and-set that must be atomic happens under lock in startPairing, while setInProgress
     * writes without the lock.
     */
    @Volatile
    var isPairingInProgress = false

    /**
     * Application context, set once by init; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Create-key callbacks, matched by caller name and appId (ID_CREATE_KEY for pairing).
     */
    private val apiCallbacks = mutableListOf<CarKeyCallback>()
    /**
     * Sharing callbacks; a record's appId holds its SHARING_* type and mMailboxId the session or
     * mailbox id it was registered under.
     */
    private val sharingCallbacks = mutableListOf<CarKeySharingCallback>()
    /**
     * Per-key event listeners, matched by key id with case ignored.
     */
    private val eventCallbacks = mutableListOf<CarKeyEventCallback>()
    /**
     * Vehicle status listeners per upper-cased key id, one entry per caller binder (see
     * registerVehicleStatus).
     */
    private val vehicleStatusCallbacks = mutableMapOf<String, MutableList<IVehicleStatusCallback>>()

    /**
     * Order matters: the context is stored first because the managers set up next receive it, and
     * CarKeyEndpointManager is initialised before it is started.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        CarKeyEndpointManager.init(this.context)
        CarKeyEndpointManager.start()
        CarKeySessionManager.instance.init(this.context)
    }

    /**
     * Each recorded death recipient is unlinked before the lists are cleared, so a caller that
     * dies later does not reach the emptied lists through an old recipient. Vehicle status entries
     * are only cleared, because their recipients are anonymous and not kept.
     */
    fun release() {
        synchronized(lock) {
            apiCallbacks.forEach { it.unlinkDeathRecipient() }
            apiCallbacks.clear()
            sharingCallbacks.forEach { it.unlinkDeathRecipient() }
            sharingCallbacks.clear()
            eventCallbacks.forEach { it.unlinkDeathRecipient() }
            eventCallbacks.clear()
            vehicleStatusCallbacks.clear()
        }
    }

    fun setInProgress(inProgress: Boolean) {
        // Written without the lock; cancelCreateKey uses it to let the next pairing start.
        isPairingInProgress = inProgress
    }

    // ---- callback bookkeeping ----

    fun findCallback(appName: String, appId: Int): CarKeyCallback? = synchronized(lock) {
        // The first record with both the caller name and appId, or null when the caller has none
        // registered.
        apiCallbacks.find { it.callAppName == appName && it.appId == appId }
    }

    fun removeCallback(appName: String, appId: Int) {
        synchronized(lock) {
            // Filtering into a new list first lets records be removed while iterating; every
            // matching record goes, not just one.
            apiCallbacks.filter { it.callAppName == appName && it.appId == appId }.forEach {
                it.unlinkDeathRecipient()
                apiCallbacks.remove(it)
            }
        }
    }

    fun findCallback(type: Int, appName: String, id: String?): CarKeySharingCallback? = synchronized(lock) {
        // The type argument is compared with the record's appId, where addSharingCallback stores
        // the SHARING_* value; a null id matches only a record whose mailbox id is null.
        sharingCallbacks.find { it.appId == type && it.mCallAppName == appName && it.mMailboxId == id }
    }

    fun removeCallback(type: Int, appName: String, id: String?) {
        synchronized(lock) {
            sharingCallbacks.filter { it.appId == type && it.mCallAppName == appName && it.mMailboxId == id }.forEach {
                it.unlinkDeathRecipient()
                sharingCallbacks.remove(it)
            }
        }
    }

    private fun addSharingCallback(type: Int, id: String, appName: String, callback: IDigitalKeyCallback) {
        val record = CarKeySharingCallback(type, id, appName, callback)
        // The death recipient is linked outside the lock, before the record is listed.
        record.linkDeathRecipient(ApiDeathRecipient2(record))
        synchronized(lock) {
            // Removing before adding keeps at most one record equal to the new one, as
            // CarKeySharingCallback's equals decides, so a repeated registration replaces the old
            // record.
            sharingCallbacks.remove(record)
            sharingCallbacks.add(record)
        }
    }

    fun getEventCallback(keyId: String, appId: Int): CarKeyEventCallback? = synchronized(lock) {
        // The key id is compared ignoring case, so upper- and lower-case hex forms of one key find
        // the same record.
        eventCallbacks.find { it.keyId.equals(keyId, true) && it.appId == appId }
    }

    /** Runs block for every event callback registered for the key. */
    fun foreachDigitalKeyEventCallback(keyId: String, block: CarKeyEventCallback.() -> Unit) {
        // Matching records are copied under lock and called after the lock is released, so a
        // callback can register or unregister without deadlock or concurrent modification; a
        // callback that throws is logged and the rest still run.
        val list = synchronized(lock) { eventCallbacks.filter { it.keyId.equals(keyId, true) } }
        list.forEach {
            try {
                it.block()
            } catch (e: Exception) {
                Logger2.error(TAG, "event callback of ${it.callAppName} failed", e)
            }
        }
    }

    /** Drops a create-key callback whose caller died, and the pairing it started. */
    class CallbackDeathRecipient(private val record: CarKeyCallback) : IBinder.DeathRecipient {
        override fun binderDied() {
            Logger2.info(TAG, "caller ${record.callAppName} died")
            // Removes every create-key record with this caller name and appId, not only this
            // record.
            removeCallback(record.callAppName, record.appId)
        }
    }

    class EventCallbackDeathRecipient(private val record: CarKeyEventCallback) : IBinder.DeathRecipient {
        override fun binderDied() {
            // Removes just this record; unregisterDigitalKeyEventCallback instead removes all of
            // an app's records for a key.
            synchronized(lock) { eventCallbacks.remove(record) }
        }
    }

    class ApiDeathRecipient2(private val record: CarKeySharingCallback) : IBinder.DeathRecipient {
        override fun binderDied() {
            synchronized(lock) { sharingCallbacks.remove(record) }
        }
    }

    // ---- device capability ----

    fun isSupportedByDevice(callback: IDigitalKeyCallback) {
        // True only when the device declares NFC host card emulation.
        callback.onBooleanResult(context.packageManager.hasSystemFeature("android.hardware.nfc.hce"))
    }

    fun getSupportCapacity(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The answer comes from the wireless capability configuration the endpoint holds for the
        // vehicle, not from this phone.
        callback.onIntegerResult(CarKeyEndpoint.getVehicleSupportType(endpoint.deviceConfiguration.wirelessCapConfiguration))
    }

    /** Bit 0 NFC, bit 1 BLE, bit 2 UWB of this phone. */
    fun getWirelessCapabilities(callback: IDigitalKeyCallback) {
        var caps = 0
        if (context.packageManager.hasSystemFeature("android.hardware.nfc")) caps = caps or 1
        if (context.packageManager.hasSystemFeature("android.hardware.bluetooth_le")) caps = caps or 2
        if (ConfigUtil.isUwbSupported()) caps = caps or 4
        // Example: a phone with NFC and BLE but no UWB answers 1 | 2 = 3.
        callback.onIntegerResult(caps)
    }

    fun isCreateDigitalKeyPossible(callback: IDigitalKeyCallback) {
        // False while a pairing runs, even when the DKA is installed.
        callback.onBooleanResult(!isPairingInProgress && CarKeyConfigureManager.isDkaInstalled())
    }

    fun requestPermissions(appName: String, callback: IDigitalKeyCallback) {
        // Only answers whether appName already holds the write permission; nothing is requested
        // from the user here.
        callback.onBooleanResult(CarKeyConfigureManager.hasPermission(context, "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_WRITE", appName))
    }

    // ---- owner pairing ----

    fun createDigitalKey(password: String, identifier: String?, brandId: String, appName: String, ssoid: String, callback: IDigitalKeyCallback) {
        // A null device makes startPairing choose pairing type 1 (NFC).
        startPairing(password, identifier, brandId, appName, ssoid, callback, null)
    }

    fun createDigitalKeyBle(password: String, identifier: String?, brandId: String, appName: String, ssoid: String,
                            callback: IDigitalKeyCallback, device: BluetoothDevice) {
        startPairing(password, identifier, brandId, appName, ssoid, callback, device)
    }

    /**
     * One pairing at a time. The new endpoint's machine starts with the failure flow type, so it
     * leaves Idle for Init (SE and cloud preparation) and then pairs over NFC (type 1) or BLE (2).
     */
    private fun startPairing(password: String, identifier: String?, brandId: String, appName: String, ssoid: String,
                             callback: IDigitalKeyCallback, device: BluetoothDevice?) {
        // The check and the set share one lock block, so two concurrent calls cannot both start a
        // pairing; the one that loses gets ERROR_IN_PROGRESS and no record is added.
        synchronized(lock) {
            if (isPairingInProgress) {
                callback.onRemoteError(ERROR_IN_PROGRESS)
                return
            }
            isPairingInProgress = true
        }
        // Registered under ID_CREATE_KEY so that cancelCreateKey can find and remove it by the
        // caller's name.
        val record = CarKeyCallback(appName, ID_CREATE_KEY, callback)
        record.linkDeathRecipient(CallbackDeathRecipient(record))
        synchronized(lock) {
            // An earlier record equal to this one, as CarKeyCallback's equals defines it, is
            // replaced rather than doubled.
            apiCallbacks.remove(record)
            apiCallbacks.add(record)
        }
        // The owner endpoint carries the pairing inputs; brandId serves as both the brand id and
        // the OEM name.
        val endpoint = CarKeyEndpoint("OWNER")
        endpoint.pairingPassword = password
        endpoint.vehicleBrandId = brandId
        endpoint.vehicleOemName = brandId
        endpoint.friendlyName = identifier
        endpoint.mSsoid = ssoid
        endpoint.mPairingType = if (device == null) 1 else 2
        endpoint.mDevice = device
        // isPairingInProgress stays true until setInProgress(false) is called; in this file only
        // cancelCreateKey does that.
        CarKeyEndpointManager.addEndpoint(endpoint, record, BaseFlow.ResultCode.failure, appName)
    }

    fun cancelCreateKey(appName: String, callback: IDigitalKeyCallback) {
        // The pairing machine is tried first, then the fallback machine; with neither, the caller
        // gets ERROR_KEY_NOT_FOUND and the pairing flag is left as it is.
        val machine = CarKeyEndpointManager.findPairingMachine() ?: CarKeyEndpointManager.findFallbackMachine()
        if (machine == null) {
            callback.onRemoteError(ERROR_KEY_NOT_FOUND)
            return
        }
        // The app's waiting create-key caller is sent an error before its record is removed.
        findCallback(appName, ID_CREATE_KEY)?.notifyRemoteError(ERROR_IN_PROGRESS)
        removeCallback(appName, ID_CREATE_KEY)
        // the pairing flow stops without a result: its link, timer and pairing machine
        (machine.endpoint.mCurrentFlow as? PairingFlow)?.resetStateMachine()
        // The endpoint is removed by the hex of its vehicle identifier, the same key that
        // terminate uses.
        CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier))
        // The flag is cleared only after the old endpoint is removed, so a new createDigitalKey
        // cannot start before then.
        setInProgress(false)
        callback.onVoidResult()
    }

    // ---- reading keys ----

    fun listDigitalKeyIds(appName: String, callback: IDigitalKeyCallback) {
        // The endpoint map is read under its manager's lock; endpoints whose keyId is null are
        // left out of the list.
        val ids = synchronized(CarKeyEndpointManager.getLock()) {
            CarKeyEndpointManager.endpoints.values.mapNotNull { it.keyId?.let { id -> ByteUtils.toHex(id) } }
        }
        callback.onStringListResult(ids)
    }

    fun getDigitalKey(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        callback.onDigitalKeyDataResult(CarKeyEndpointManager.buildDigitalKeyData(endpoint))
    }

    /** Signs [data] in the SE with the key: answers the data and the SE's 41, 92, 5D (SHA-256 of it) and 9E, the signature over the first three. */
    fun getSignature(digitalKeyId: String, data: ByteArray, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        thread {
            // Runs on a new thread and answers from it; a missing SE result or any nonzero result
            // becomes ERROR_SE.
            val result = SignTask(data, endpoint.keyId!!, context, 1, Scp03Executors.createCccExecutor()).sign()
            if (result == null || result.result != 0) callback.onRemoteError(ERROR_SE)
            else callback.onDigitalKeySignatureResult(DigitalKeySignatureResult(data, result.data, null))
        }
    }

    /** The proprietary data the car last sent with a function status (kept by the key's CarKeySession). */
    fun getVehicleProprietaryData(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        // The endpoint lookup only rejects unknown keys; the data itself comes from the session
        // found through findAndCreateSessionByDigitalKeyId.
        CarKeyEndpointManager.findEndpoint(digitalKeyId) ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        callback.onByteListResult(CarKeySessionManager.instance.findAndCreateSessionByDigitalKeyId(digitalKeyId).proprietaryData)
    }

    // ---- key lifecycle ----

    fun terminateDigitalKey(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The key is looked up on the binder thread and terminated on a new one; deliver turns 0
        // into onVoidResult and any other code into onRemoteError.
        thread { callback.deliver(terminate(endpoint)) }
    }

    fun terminateAllDigitalKey(appName: String, callback: IDigitalKeyCallback) {
        // A snapshot taken under the manager's lock, because terminate removes endpoints from the
        // map while it runs.
        val all = synchronized(CarKeyEndpointManager.getLock()) {
            CarKeyEndpointManager.endpoints.values.filter { it.keyId != null }
        }
        // map runs terminate on every key even after a failure, and the caller gets the first
        // nonzero code. Example: codes 0, 30008, 30017 answer 30008; all zeros answer success.
        thread { callback.deliver(all.map { terminate(it) }.firstOrNull { it != 0 } ?: 0) }
    }

    fun terminateSharedDigitalKey(ownerKeyId: String, friendKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        val owner = CarKeyEndpointManager.findEndpoint(ownerKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        thread {
            // The request names the friend key (50) and is signed in the SE with the owner key (key index 1, as 41 says)
            val unsigned = TlvElement(byteArrayOf(0x50), ByteUtils.hexToBytes(friendKeyId)).encode()
            // Any nonzero SE result leaves signed null, so the caller gets ERROR_SE and the cloud
            // is never called.
            val signed = SignTask(unsigned, owner.keyId!!, context, 1, Scp03Executors.createCccExecutor()).sign()?.takeIf { it.result == 0 }?.data
            if (signed == null) {
                callback.onRemoteError(ERROR_SE)
                return@thread
            }
            // The cloud gets the friend key id, the owner's OEM name, the unsigned TLV and its SE
            // signature.
            val ok = ManageKeyNetTask().execute(ByteUtils.hexToBytes(friendKeyId), null, ManageKeyNetTask.ACT_OWNER_TERMINATE,
                null, null, owner.vehicleOemName, unsigned, signed)
            // The friend key is dropped from the owner's shared list only after the cloud accepts,
            // matched ignoring case.
            if (ok) owner.mSharedKeyList.removeAll { it.keyId.equals(friendKeyId, true) }
            callback.deliver(if (ok) 0 else ERROR_CLOUD)
        }
    }

    /**
     * Terminates the key in the SE (its termination attestation), tells the cloud with that
     * attestation, then deletes the endpoint from the SE and drops its record and machine.
     */
    private fun terminate(endpoint: CarKeyEndpoint): Int {
        // An endpoint without a keyId returns ERROR_KEY_NOT_FOUND before any SE work.
        val keyId = endpoint.keyId ?: return ERROR_KEY_NOT_FOUND
        val result = TerminateDigitalKeyTask(TlvElement(byteArrayOf(0x50), keyId).encode(), context,
            Scp03Executors.createCccExecutor()).terminateDigitalKey()
        // An SE failure returns before the cloud is told, leaving the endpoint and its record
        // untouched.
        if (result == null || result.result != 0) return ERROR_SE
        // The termination attestation goes to the cloud as hex; when the cloud refuses,
        // ERROR_CLOUD is returned and the endpoint is kept.
        if (!ManageKeyNetTask().execute(keyId, null, ManageKeyNetTask.ACT_TERMINATE, ByteUtils.toHex(result.data),
                null, null, null, null)) {
            return ERROR_CLOUD
        }
        // The endpoint is deleted from the SE only after the cloud has accepted the termination.
        DeleteEndpointTask(keyId, context, Scp03Executors.createCccExecutor()).execute()
        // The status is set before the endpoint is removed and before the listeners run, so each
        // event callback receives STATUS_TERMINATED.
        endpoint.status = "STATUS_TERMINATED"
        CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
        // Inside the block, callback is the event record's own callback, because this method has
        // no parameter of that name.
        foreachDigitalKeyEventCallback(ByteUtils.toHex(keyId)) { callback.onStatusChangedInternal(endpoint.status) }
        return 0
    }

    /** Suspend, resume and the other cloud actions on one key. */
    fun managerKeyRequest(digitalKeyId: String, action: String, data: String?, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        thread {
            // The action string is passed to the cloud unchanged, with data as its payload.
            val ok = ManageKeyNetTask().execute(endpoint.keyId, null, action, null, data, null, null, null)
            if (ok) {
                // Only suspend and resume change the local status; other accepted actions leave it
                // as it was, and a cloud failure changes nothing.
                when (action) {
                    ManageKeyNetTask.ACT_SUSPEND -> endpoint.status = "STATUS_SUSPENDED"
                    ManageKeyNetTask.ACT_RESUME -> endpoint.status = "STATUS_ACTIVE"
                }
            }
            callback.deliver(if (ok) 0 else ERROR_CLOUD)
        }
    }

    /**
     * Result mapping shared by the lifecycle and RKE calls: 0 is success, and any other value is
     * sent as the remote error code.
     */
    private fun IDigitalKeyCallback.deliver(code: Int) {
        if (code == 0) onVoidResult() else onRemoteError(code)
    }

    // ---- user authentication, preferences ----

    fun setUserAuthenticationPolicy(digitalKeyId: String, policy: String, appName: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The policy is stored both on the endpoint and in the key's UA settings.
        endpoint.authPolicy = policy
        CarKeyUAManager.getOrCreateInstance(context).getCarKeySettings(digitalKeyId).userAuthorizationPolicy = policy
        // this.callback names the event record's callback; without this, the outer callback
        // parameter would be used, because a parameter takes precedence over a member of the
        // lambda's receiver.
        foreachDigitalKeyEventCallback(digitalKeyId) { this.callback.onUserAuthenticationPolicyChangedInternal(policy) }
        callback.onVoidResult()
    }

    fun setUserAuthenticationGracePeriod(digitalKeyId: String, gracePeriod: Long, appName: String, callback: IDigitalKeyCallback) {
        // Only the UA settings receive the grace period; the endpoint is looked up just to reject
        // unknown keys.
        CarKeyEndpointManager.findEndpoint(digitalKeyId) ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        CarKeyUAManager.getOrCreateInstance(context).getCarKeySettings(digitalKeyId).userAuthorizationGracePeriod = gracePeriod
        callback.onVoidResult()
    }

    fun checkUserAuthenticationGracePeriod(digitalKeyId: String, callback: IDigitalKeyCallback) {
        // No endpoint check is made here; the UA manager's integer result is passed on unchanged.
        CarKeyUAManager.getOrCreateInstance(context).checkUserAuthenticationGracePeriod(digitalKeyId) { _, result ->
            callback.onIntegerResult(result)
        }
    }

    fun checkAuthorizations(digitalKeyId: String, callback: IDigitalKeyCallback) {
        val endpoint = CarKeyEndpointManager.findEndpoint(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // True only for exactly STATUS_ACTIVE; a suspended, terminated or unset status answers
        // false.
        callback.onBooleanResult(endpoint.status == "STATUS_ACTIVE")
    }

    fun setDigitalKeyPreferred(digitalKeyId: String?, preferred: Boolean, callback: IDigitalKeyEventCallback) {
        CarKeyConfigureManager.saveDigitalKeyPreference(digitalKeyId, preferred)
        synchronized(CarKeyEndpointManager.getLock()) {
            CarKeyEndpointManager.endpoints.values.forEach {
                // At most one endpoint ends up preferred: the one whose hex key id equals
                // digitalKeyId ignoring case, and only when preferred is true. Example: preferred
                // false, or a null id, clears the flag on every endpoint.
                it.mPreferred = preferred && it.keyId != null && ByteUtils.toHex(it.keyId).equals(digitalKeyId, true)
            }
        }
        // Answers 0 whether or not any endpoint matched.
        callback.onSetPreferredInternal(0)
    }

    fun setDigitalKeyNewVehiclePolicy(allow: Boolean, callback: IDigitalKeyEventCallback) {
        CarKeyConfigureManager.saveNewVehiclePolicy(allow)
        callback.onSetNewVehiclePolicyInternal(0)
    }

    fun setDigitalKeyRkeAuthConfig(authConfig: Int, callback: IDigitalKeyEventCallback) {
        CarKeyConfigureManager.saveRkeConfigId(authConfig)
        callback.onSetRkeAuthConfigInternal(0)
    }

    fun setDigitalKeyUaPolicy(policyId: Int, policyValue: Int, callback: IDigitalKeyEventCallback) {
        // The code from applyRkeConfig is passed to the caller unchanged.
        callback.onSetUaPolicyInternal(CarKeyConfigureManager.applyRkeConfig(policyId, policyValue))
    }

    // ---- event callbacks ----

    fun registerDigitalKeyEventCallback(digitalKeyId: String, appName: String, callback: IDigitalKeyEventCallback) {
        // Event records are always registered with appId 0, so getEventCallback finds them only
        // with appId 0.
        val record = CarKeyEventCallback(digitalKeyId, appName, 0, callback)
        record.linkDeathRecipient(EventCallbackDeathRecipient(record))
        synchronized(lock) {
            // An earlier record equal to this one, per CarKeyEventCallback's equals, is replaced
            // rather than doubled.
            eventCallbacks.remove(record)
            eventCallbacks.add(record)
        }
    }

    fun unregisterDigitalKeyEventCallback(digitalKeyId: String, appName: String) {
        synchronized(lock) {
            // Removes every record the app holds for the key, ignoring key id case, and unlinks
            // their death recipients.
            eventCallbacks.filter { it.keyId.equals(digitalKeyId, true) && it.callAppName == appName }.forEach {
                it.unlinkDeathRecipient()
                eventCallbacks.remove(it)
            }
        }
    }

    // ---- sharing ----

    fun requestDigitalKeySharing(digitalKeyId: String, config: KeyConfigurationData, appName: String, callback: IDigitalKeyCallback) {
        // The same as the PIN variant with needPin false.
        requestDigitalKeySharingWithPin(digitalKeyId, config, false, appName, callback)
    }

    /**
     * Builds the owner dialog of the key, registers the caller under the session id and starts
     * the owner flow, which creates the mailbox on the relay and reports the session.
     */
    fun requestDigitalKeySharingWithPin(digitalKeyId: String, config: KeyConfigurationData, needPin: Boolean,
                                        appName: String, callback: IDigitalKeyCallback) {
        // A null dialog, returned when the key cannot be used for sharing, ends the call with
        // ERROR_KEY_NOT_FOUND.
        val dialog = CarKeySharingDialogManager.makeDialogFromKeyId(digitalKeyId, appName, "OWNER")
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        dialog.appName = appName
        dialog.needPin = needPin
        dialog.session.keyConfigurationData = config
        // A session id is created only when the session has none, so an existing id is reused.
        if (dialog.session.sessionId == null) dialog.session.sessionId = java.util.UUID.randomUUID().toString()
        // The caller is registered under SHARING_OWNER and the session id before the flow is
        // assigned to the dialog.
        addSharingCallback(SHARING_OWNER, dialog.session.sessionId, appName, callback)
        dialog.flow = OwnerSharingFlow(dialog, context, appName)
    }

    fun redeemSharingSession(sharingUrl: Uri, appName: String, callback: IDigitalKeyCallback) {
        // Redeeming is the same as accepting with an empty ssoid and no PIN.
        acceptSharingSession(sharingUrl, "", false, appName, callback)
    }

    /** Friend side: the dialog from the URL, the caller registered under the mailbox id, the flow. */
    fun acceptSharingSession(sharingUrl: Uri, ssoid: String, needPin: Boolean, appName: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.makeDialogFromUrl(sharingUrl.toString(), ssoid, appName, "FRIEND")
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        dialog.needPin = needPin
        // Friend callers are found by SHARING_FRIEND and the mailbox id, not by a session id.
        addSharingCallback(SHARING_FRIEND, dialog.mailboxId, appName, callback)
        dialog.flow = FriendSharingFlow(context, dialog, dialog.mailboxId, appName)
    }

    fun cancelSharingSession(sessionId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = findDialogBySessionId(sessionId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The session id is first mapped to its dialog, and the cancel then proceeds by mailbox
        // id.
        cancelSharingSessionByMailboxId(dialog.mailboxId, appName, callback)
    }

    fun cancelSharingSessionByMailboxId(mailboxId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.findDialogByMailboxId(mailboxId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The caller is registered as a mailbox operation before cancelFlow runs; for any other
        // flow type that record is removed at once and ERROR_NOT_SUPPORTED is returned.
        addSharingCallback(SHARING_MAILBOX, mailboxId, appName, callback)
        when (val flow = dialog.flow) {
            is OwnerSharingFlow -> flow.cancelFlow()
            is FriendSharingFlow -> flow.cancelFlow()
            else -> {
                removeCallback(SHARING_MAILBOX, appName, mailboxId)
                callback.onRemoteError(ERROR_NOT_SUPPORTED)
            }
        }
    }

    fun getSharingSession(sessionId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = findDialogBySessionId(sessionId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        callback.onDigitalKeySharingSessionResult(dialog.session)
    }

    fun getSharingSessionByMailboxId(mailboxId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.findDialogByMailboxId(mailboxId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        callback.onDigitalKeySharingSessionResult(dialog.session)
    }

    /**
     * A linear scan over all mailboxes; null when no dialog's session has this id.
     */
    private fun findDialogBySessionId(sessionId: String) = CarKeySharingDialogManager.listAllMailboxIds()
        .mapNotNull { CarKeySharingDialogManager.findDialogByMailboxId(it) }.find { it.session.sessionId == sessionId }

    fun listSharingMailboxIds(appName: String, callback: IDigitalKeyCallback) {
        callback.onStringListResult(CarKeySharingDialogManager.listAllMailboxIds())
    }

    fun listSharingSessionIds(appName: String, callback: IDigitalKeyCallback) {
        // Dialogs without a session id are skipped.
        callback.onStringListResult(CarKeySharingDialogManager.listAllMailboxIds()
            .mapNotNull { CarKeySharingDialogManager.findDialogByMailboxId(it)?.session?.sessionId })
    }

    /** The relay reports a changed or deleted mailbox: the dialog's polling picks it up now. */
    fun notifyMailboxUpdated(mailboxId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.findDialogByMailboxId(mailboxId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // When the dialog has no polling strategy or no machine, nothing is dispatched, but the
        // caller still gets onVoidResult.
        dialog.pollingStrategy?.mStateMachine?.dispatchEvent(4203, 0)
        callback.onVoidResult()
    }

    fun notifyMailboxDeleted(mailboxId: String, appName: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.findDialogByMailboxId(mailboxId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // The same as the update path, with event 4204 instead of 4203.
        dialog.pollingStrategy?.mStateMachine?.dispatchEvent(4204, 0)
        callback.onVoidResult()
    }

    /** The PIN (or other sharing data) the friend entered: kept on the session, the friend machine re-reads. */
    fun writeSharingData(appName: String, mailboxId: String, sharingData: String, callback: IDigitalKeyCallback) {
        val dialog = CarKeySharingDialogManager.findDialogByMailboxId(mailboxId)
            ?: return callback.onRemoteError(ERROR_KEY_NOT_FOUND)
        // Only a friend flow accepts sharing data; an owner flow or a missing flow answers
        // ERROR_NOT_SUPPORTED.
        val flow = dialog.flow as? FriendSharingFlow ?: return callback.onRemoteError(ERROR_NOT_SUPPORTED)
        // The password is stored before the event is dispatched, so the machine finds the new
        // value when it handles the event.
        dialog.session.sharingPassword = sharingData
        flow.getStateMachine()?.dispatchEvent(4203, 0)
        callback.onVoidResult()
    }

    // ---- vehicle link ----

    fun connectVehicle(appName: String, digitalKeyId: String, callback: IDigitalKeyCallback) {
        // The vehicle link calls pass straight to the connection manager with the caller's
        // callback; no endpoint check is made here.
        CarKeyBleConnectionManager.getInstance().connectVehicle(context, digitalKeyId, callback)
    }

    fun disconnectVehicle(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        CarKeyBleConnectionManager.getInstance().disconnectVehicle(context, digitalKeyId, callback)
    }

    fun getVehicleStatus(appName: String, digitalKeyId: String, callback: IDigitalKeyCallback) {
        CarKeyBleConnectionManager.getInstance().getVehicleStatus(context, digitalKeyId, callback)
    }

    fun registerVehicleStatus(appName: String, digitalKeyId: String, callback: IVehicleStatusCallback) {
        // Upper-casing makes registrations for one key under different hex case share one list.
        val key = digitalKeyId.uppercase()
        val binder = callback.asBinder()
        val isNew = synchronized(lock) {
            val list = vehicleStatusCallbacks.getOrPut(key) { mutableListOf() }
            // removeAll by binder drops an earlier proxy of the same caller, so each caller is
            // listed once; known tells whether the caller was already there.
            val known = list.removeAll { it.asBinder() == binder }
            list.add(callback)
            !known
        }
        // A death recipient is linked only on first registration, so repeated registrations do not
        // stack recipients.
        if (isNew) {
            try {
                binder.linkToDeath(IBinder.DeathRecipient {
                    synchronized(lock) { vehicleStatusCallbacks[key]?.removeAll { it.asBinder() == binder } }
                }, 0)
            } catch (e: android.os.RemoteException) {
                // linkToDeath throws when the binder is already dead; the entry is then removed at
                // once.
                synchronized(lock) { vehicleStatusCallbacks[key]?.removeAll { it.asBinder() == binder } }
            }
        }
        // Called on every registration with the raw id, not the upper-cased one.
        CarKeyBleConnectionManager.getInstance().updateVehicleStatus(digitalKeyId, callback)
    }

    fun openBluetooth(digitalKeyId: String, appName: String, callback: IDigitalKeyCallback) {
        val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // An enabled adapter answers true without calling enable(); otherwise the answer is
        // enable()'s return value, and a missing adapter answers false.
        callback.onBooleanResult(adapter?.isEnabled == true || adapter?.enable() == true)
    }

    fun sendVehicleOemAppMessage(appName: String, digitalKeyId: String, message: ByteArray, callback: IDigitalKeyCallback) {
        // A false from sendToVehicle (no ready connection) becomes ERROR_VEHICLE_NOT_CONNECTED.
        sendToVehicle(digitalKeyId, 4, 16, message).let { if (it) callback.onVoidResult() else callback.onRemoteError(ERROR_VEHICLE_NOT_CONNECTED) }
    }

    fun sendDigitalKeyPassThroughCmd(digitalKeyId: String, payload: ByteArray, callback: IDigitalKeyEventCallback) {
        // Uses the same frame headers as sendVehicleOemAppMessage, but reports the outcome as a
        // code on the event callback.
        callback.onSendThroughCmdInternal(if (sendToVehicle(digitalKeyId, 4, 16, payload)) 0 else ERROR_VEHICLE_NOT_CONNECTED)
    }

    /** An RKE command frame to the car: the DK event notification of the given class. */
    fun sendDigitalKeyRkeCmd(digitalKeyId: String, method: Int, payload: ByteArray, callback: IDigitalKeyEventCallback) {
        val connection = CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
        if (connection == null || !connection.isReady()) {
            callback.onSendRekCmdInternal(ERROR_VEHICLE_NOT_CONNECTED)
            return
        }
        // The method becomes the frame's class byte; the built frame is parsed back into a message
        // object for sendMessage.
        connection.sendMessage(CarKeyMessageFormat.parse(CarKeyMessageFormat.buildMessage(method.toByte(), payload))!!)
        // 0 means the frame was handed to the connection, not that the car answered.
        callback.onSendRekCmdInternal(0)
    }

    private fun sendToVehicle(digitalKeyId: String, header: Int, payloadHeader: Int, data: ByteArray): Boolean {
        val connection = CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
        // A connection that exists but is not ready counts as not connected, and nothing is sent.
        if (connection == null || !connection.isReady()) return false
        connection.sendMessage(CarKeyMessageFormat.Builder().messageHeader(header.toByte())
            .payloadHeader(payloadHeader.toByte()).data(data).build())
        return true
    }

    // ---- RKE ----

    fun requestRkeAction(appName: String, digitalKeyId: String, functionId: Int, actionId: Int, callback: IDigitalKeyCallback) {
        // The three RKE calls differ only in the request kind and in whether data is carried; the
        // outcome reaches the caller through the request's lambda, via deliver.
        sendRkeRequest(CarKeyRkeStateMachine.RkeRequest(appName, 1, functionId, actionId, null) { callback.deliver(it) }, digitalKeyId, callback)
    }

    fun continueRkeAction(appName: String, digitalKeyId: String, functionId: Int, actionId: Int, data: ByteArray,
                          callback: IDigitalKeyCallback) {
        sendRkeRequest(CarKeyRkeStateMachine.RkeRequest(appName, 2, functionId, actionId, data) { callback.deliver(it) }, digitalKeyId, callback)
    }

    fun stopRkeAction(appName: String, digitalKeyId: String, functionId: Int, actionId: Int, callback: IDigitalKeyCallback) {
        sendRkeRequest(CarKeyRkeStateMachine.RkeRequest(appName, 3, functionId, actionId, null) { callback.deliver(it) }, digitalKeyId, callback)
    }

    private fun sendRkeRequest(request: CarKeyRkeStateMachine.RkeRequest, digitalKeyId: String, callback: IDigitalKeyCallback) {
        // Unlike sendToVehicle, this path does not check isReady; only a missing connection is
        // rejected here.
        val connection = CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
            ?: return callback.onRemoteError(ERROR_VEHICLE_NOT_CONNECTED)
        connection.sendRkeRequest(request)
    }

    /** Asks the car for the status of the functions (all of them with allStatus): its 7F72 reaches the RKE callbacks. */
    fun requestRkeStatus(appName: String, digitalKeyId: String, statusIds: IntArray, allStatus: Boolean, callback: IDigitalKeyCallback) {
        val connection = CarKeyBleConnectionManager.getInstance().getConnection(digitalKeyId)
        if (connection == null || !connection.isReady()) return callback.onRemoteError(ERROR_VEHICLE_NOT_CONNECTED)
        connection.sendMessage(CardApduBuilder.buildFunctionIdsCommand(allStatus, statusIds))
        // onVoidResult only confirms the command was sent; the status arrives later through the
        // RKE callbacks.
        callback.onVoidResult()
    }

    fun changeRkeStatusSubscription(appName: String, digitalKeyId: String, excludeIds: IntArray, includeIds: IntArray,
                                    unsubscribe: Boolean, callback: IDigitalKeyCallback) {
        // The subscribe flag passed on is the inverse of unsubscribe, and the session manager's
        // code is delivered as the result.
        callback.deliver(CarKeySessionManager.instance.executeFunction(appName, digitalKeyId, excludeIds, includeIds, !unsubscribe))
    }

    fun registerRkeCallback(appName: String, digitalKeyId: String, callback: IDigitalKeyRkeCallback) {
        // Each registration wraps the caller in a new observer keyed by the key id;
        // unregisterRkeCallback removes observers by app name.
        CarKeySessionManager.instance.registerObserver(digitalKeyId, CarKeySessionObserver(appName, digitalKeyId, callback))
    }

    fun unregisterRkeCallback(appName: String, digitalKeyId: String) {
        CarKeySessionManager.instance.unregisterObserver(digitalKeyId, appName)
    }
}
