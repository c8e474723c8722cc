/*
 * Carries out one terminate, suspend or resume request for a stored digital key and reports the
 * outcome through the supplied ResultCallback. execute looks up the local record for keyId, draws
 * a fresh random key id, and dispatches on action to terminateKey, suspendKey or resumeKey. Each
 * handler picks a branch by whether a local record exists and by requestFrom. It then combines
 * cloud calls (manageKey or notifyKeyEvent), calls to the secure-element repository, discovery and
 * BLE changes, and statistics reports. The random id goes to the cloud as the first id and into
 * the attestation, while the constructor's keyId is always the key being managed.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.utils.TlvTags
import com.jalrovik.utils.AppUtil
import com.jalrovik.utils.Base64
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.key.DigitalKeyUtil
import com.oplus.cardigitalkey.dkf.oaf.OplusDiscoverManager
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.TorderenDkDatabean
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl
import com.oplus.cardigitalkey.torderen.ble.TORDERENBleConnectorManager
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.torderen.data.ManageKeyAction
import com.oplus.cardigitalkey.torderen.data.ManageKeyRequestFrom
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import oma.DeleteDkTask
import oma.ListDkOmaTask
import org.torderen.android.digitalkey.ResultCallback
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics.KeyStateStatistics

/**
 * action is matched against the ManageKeyAction action strings and requestFrom against the
 * literals DEVICE_REMOTE and DEVICE_LOCAL, so any other text makes the request fail whenever a
 * local record exists.
 */
internal class ManageKeyTask(
    private val keyId: ByteArray,
    private val action: String,
    private val requestFrom: String,
    private val callback: ResultCallback<Unit>
) : TorderenTask {

    /**
     * Resolved on first use to the TorderenCloudRepositroyImpl object itself, which serves both
     * manageKey and notifyKeyEvent.
     */
    private val digitalKeyCloudRepo by lazy {
        TorderenCloudRepositroyImpl
    }

    /**
     * Built on first use from the application context with OperateType.APPLET; the verifyAuth,
     * verifyStatus, verifyMac and encryptData calls here all go through this one instance.
     */
    private val digitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(
            AppUtil.getAppContext(),
            OperateType.APPLET
        )
    }

    override suspend fun execute(
        context: Context,
        callInfo: CallInfo,
        spStore: CoroutineScope
    ) {
        // An ApiException is passed on intact through reportException; any other exception becomes
        // error -1, including the one thrown when encryptData returns null and hits the !! in
        // generateDKAttestation.
        try {
            // An empty id is rejected before any lookup is done or random id is drawn.
            if (keyId.isEmpty()) {
                callback.reportErrorCode(20100)
                return
            }
            // Drawn fresh on each execute and passed to the handlers under the parameter name
            // keyId, while this.keyId stays the managed key.
            val randomKeyId = DigitalKeyUtil.randomKeyId()
            Logger2.debug(
                TAG,
                "keyId: ${ByteUtils.toHex(keyId)}, action: $action " +
                    "requestFrom: $requestFrom"
            )
            // Null when no local record exists; each handler then takes its DEVICE_CLOUD branch.
            val databean = DigitalKeyManager.getInstance(context).findKeyById(keyId)
            // An action string that matches none of the three yields false, and so error -1.
            val isSuccess = when {
                action == ManageKeyAction.TERMINATE.action -> terminateKey(
                    randomKeyId,
                    databean,
                    context
                )
                action == ManageKeyAction.SUSPEND.action -> suspendKey(randomKeyId, databean, context)
                action == ManageKeyAction.RESUME.action -> resumeKey(randomKeyId, databean, context)
                else -> false
            }
            if (isSuccess) {
                callback.onResult(Unit)
            } else {
                callback.reportErrorCode(-1)
            }
        } catch (e: ApiException) {
            Logger2.error(TAG, "ApiException: $e")
            callback.reportException(e)
        } catch (e: Exception) {
            Logger2.error(TAG, "execute failed! $e")
            callback.reportErrorCode(-1)
        }
    }

    /**
     * True only when the listing returned a result whose keyStatus equals 4; a null listing counts
     * as not active.
     */
    private fun isKeyActive(keyId: ByteArray): Boolean {
        val result = ListDkOmaTask(AppUtil.getAppContext(), keyId).listKeys()
        return ((result != null) && (result.keyStatus == 4))
    }

    /**
     * Returns the verifyAuth result for the key; both terminate branches that reach this call use
     * it as their overall result.
     */
    private suspend fun deleteKeyFromSe(keyId: ByteArray): Boolean {
        return digitalKeyRepo.verifyAuth(keyId)
    }

    /**
     * Builds the signed payload for a local suspend (action 1) or resume (action 2). The payload
     * is a 76 element wrapping 5C(action), 5D(0x11) and 89(this.keyId), then 9D holding the keyId
     * parameter, which callers fill with the random id. After these comes 9E, holding what
     * encryptData returns over the first two elements. The whole byte string is Base64 encoded.
     */
    private suspend fun generateDKAttestation(
        keyId: ByteArray,
        action: Byte
    ): String {
        val tag1 = TlvElement(byteArrayOf(0x5C.toByte()), byteArrayOf(action))
        val tag2 = TlvElement(byteArrayOf(0x5D.toByte()), byteArrayOf(0x11.toByte()))
        val tag3 = TlvElement(TlvTags.tag89, this.keyId)
        val tag4 = TlvElement(byteArrayOf(0x76.toByte()), (tag1.encode() + tag2.encode() + tag3.encode()))
        val tag5 = TlvElement(TlvTags.tag9D, keyId)
        val tbsBytes = tag4.encode() + tag5.encode()
        val signBytes = digitalKeyRepo.encryptData(this.keyId, tbsBytes)
        val dataToCloud = tbsBytes + TlvElement(byteArrayOf(0x9E.toByte()), signBytes!!).encode()
        Logger2.debug(TAG, "generateDKAttestation data: ${ByteUtils.toHex(dataToCloud)} ")
        return Base64.encode(dataToCloud)
    }

    /**
     * Both ids are sent as hex strings, and success means only that manageKey returned non-null.
     * DEVICE_CLOUD callers pass empty strings for the attestation and the OEM id.
     */
    private suspend fun manageDigitalKeyToCloud(
        randomKeyId: ByteArray,
        keyId: ByteArray,
        action: ManageKeyAction,
        dkAttest: String,
        oemId: String,
        requestFrom: ManageKeyRequestFrom
    ): Boolean {
        Logger2.debug(
            TAG,
            "notifyManageDigitalKeyToCloud: ${ByteUtils.toHex(keyId)}," +
                "requestFrom: ${requestFrom.value}"
        )
        val result = digitalKeyCloudRepo.manageKey(
            ByteUtils.toHex(randomKeyId),
            ByteUtils.toHex(keyId),
            action,
            dkAttest,
            oemId,
            requestFrom
        )
        return result != null
    }

    /**
     * Starts OAF discovery under the key's hex id; disconnectKey makes the matching
     * stopOafDiscovery call.
     */
    private fun removeDiscoverKey(keyId: ByteArray) {
        OplusDiscoverManager.getInstance(AppUtil.getAppContext()).startOafDiscovery(ByteUtils.toHex(keyId))
    }

    /**
     * With no local record, the resume is only forwarded to the cloud as DEVICE_CLOUD. A remote
     * request records statistics, resumes locally and returns the notifyKeyEvent result (event 2,
     * RESUMED). A local request resumes locally and then sends a signed RESUME to the cloud. In
     * both cases a failed local resume returns false before any cloud call.
     */
    private suspend fun resumeKey(
        keyId: ByteArray,
        databean: TorderenDkDatabean?,
        context: Context
    ): Boolean {
        return if (databean == null) {
            manageDigitalKeyToCloud(
                keyId,
                this.keyId,
                ManageKeyAction.RESUME,
                "",
                "",
                ManageKeyRequestFrom.DEVICE_CLOUD
            )
        } else if (requestFrom == "DEVICE_REMOTE") {
            // Reported with 0 before the local resume is tried, so the report is made even if that
            // step then fails.
            KeyStateStatistics.reportResumed(
                context,
                databean.vehicleOemId,
                databean.keyId,
                0
            )
            if (!resumeKeyFromLocal(this.keyId)) {
                Logger2.error(TAG, "resumeKeyFromLocal failed!")
                return false
            }
            digitalKeyCloudRepo.notifyKeyEvent(
                context,
                this.keyId,
                keyId,
                2.toByte(),
                "RESUMED",
                databean.vehicleOemId,
                "DEVICE_REMOTE"
            )
        } else if (requestFrom == "DEVICE_LOCAL") {
            if (!resumeKeyFromLocal(this.keyId)) {
                Logger2.error(TAG, "resumeKeyFromLocal failed!")
                return false
            }
            // Action byte 2 is the same code the remote branch sends for RESUMED.
            val dkAttest = generateDKAttestation(keyId, 2.toByte())
            manageDigitalKeyToCloud(
                keyId,
                this.keyId,
                ManageKeyAction.RESUME,
                dkAttest,
                databean.vehicleOemId,
                ManageKeyRequestFrom.DEVICE_LOCAL
            )
        } else {
            false
        }
    }

    private suspend fun resumeKeyFromLocal(keyId: ByteArray): Boolean {
        removeDiscoverKey(keyId)
        // The key is resumed in DigitalKeyManager only when verifyStatus (which activates it)
        // succeeds. Discovery has already started either way.
        return if (digitalKeyRepo.verifyStatus(keyId)) {
            DigitalKeyManager.getInstance(AppUtil.getAppContext()).resumeKey(keyId)
            true
        } else {
            false
        }
    }

    private fun disconnectKey(keyId: ByteArray) {
        OplusDiscoverManager.getInstance(AppUtil.getAppContext()).stopOafDiscovery(ByteUtils.toHex(keyId))
        // 断开当前数字钥匙的BLE连接
        TORDERENBleConnectorManager.findConnectorById(keyId)?.disconnect()
    }

    /**
     * The steps run in the reverse order of resumeKey. The cloud step comes first: notifyKeyEvent
     * with event 1 for a remote request, or a signed SUSPEND for a local one. releaseKey runs only
     * if that step succeeds, and its result becomes the branch result. A failed cloud step returns
     * false and leaves the local key untouched.
     */
    private suspend fun suspendKey(
        keyId: ByteArray,
        databean: TorderenDkDatabean?,
        context: Context
    ): Boolean {
        return if (databean == null) {
            manageDigitalKeyToCloud(
                keyId,
                this.keyId,
                ManageKeyAction.SUSPEND,
                "",
                "",
                ManageKeyRequestFrom.DEVICE_CLOUD
            )
        } else if (requestFrom == "DEVICE_REMOTE") {
            // Reported with 0 before the cloud notification, whatever the notification's outcome.
            KeyStateStatistics.reportSuspended(
                context,
                databean.vehicleOemId,
                databean.keyId,
                0
            )
            val notified = digitalKeyCloudRepo.notifyKeyEvent(
                context,
                this.keyId,
                keyId,
                1.toByte(),
                "SUSPENDED",
                databean.vehicleOemId,
                "DEVICE_REMOTE"
            )
            if (!notified) {
                Logger2.error(TAG, "suspendKeyFromLocal failed!")
                return false
            }
            releaseKey(this.keyId)
        } else if (requestFrom == "DEVICE_LOCAL") {
            // Action byte 1 is the same code the remote branch sends for SUSPENDED.
            val dkAttest = generateDKAttestation(keyId, 1.toByte())
            val result = manageDigitalKeyToCloud(
                keyId,
                this.keyId,
                ManageKeyAction.SUSPEND,
                dkAttest,
                databean.vehicleOemId,
                ManageKeyRequestFrom.DEVICE_LOCAL
            )
            if (!result) {
                Logger2.error(TAG, "suspendKeyFromLocal failed!")
                return false
            }
            releaseKey(this.keyId)
        } else {
            false
        }
    }

    /**
     * The BLE link is dropped and the key stored suspended and cleared from DigitalKeyManager's
     * memory before verifyMac (which suspends it) runs. The return value is the result of verifyMac.
     */
    private suspend fun releaseKey(keyId: ByteArray): Boolean {
        disconnectKey(keyId)
        val manager = DigitalKeyManager.getInstance(AppUtil.getAppContext())
        // The suspended status is persisted only for a key the manager still knows; for an unknown
        // id the code goes straight to clearKey.
        manager.findKeyById(keyId)?.let { it.status = KeyInfo.STATUS_SUSPENDED; manager.saveDigitalKeyData(listOf(it)) }
        manager.clearKey(keyId)
        return digitalKeyRepo.verifyMac(keyId)
    }

    /**
     * The DEVICE_CLOUD branch is also taken when a local record exists but isKeyActive sees status
     * 4. That branch deletes the key through DeleteDkTask with a Torderen SCP03 executor and
     * returns the cloud TERMINATE result; any value from deleteDk is not used. The remote and
     * local branches first send event 16 (TERMINATED) and then return the deleteKeyFromSe result.
     */
    private suspend fun terminateKey(
        keyId: ByteArray,
        databean: TorderenDkDatabean?,
        context: Context
    ): Boolean {
        return if (databean == null || isKeyActive(this.keyId)) {
            DeleteDkTask(AppUtil.getAppContext(), this.keyId, Scp03Executors.createTorderenExecutor())
                .deleteDk()
            manageDigitalKeyToCloud(
                keyId,
                this.keyId,
                ManageKeyAction.TERMINATE,
                "",
                "",
                ManageKeyRequestFrom.DEVICE_CLOUD
            )
        } else if (requestFrom == "DEVICE_REMOTE") {
            // Remote requests record 0 up front, before the notification. Local requests below
            // record -1 or 0 depending on how the notification ends.
            KeyStateStatistics.reportTerminated(
                context,
                databean.vehicleOemId,
                databean.keyId,
                0
            )
            val notified = digitalKeyCloudRepo.notifyKeyEvent(
                context,
                this.keyId,
                keyId,
                16.toByte(),
                "TERMINATED",
                databean.vehicleOemId,
                "DEVICE_REMOTE"
            )
            if (!notified) {
                Logger2.error(TAG, "deleteKeyFromLocal failed!")
                return false
            }
            deleteKeyFromSe(this.keyId)
        } else if (requestFrom == "DEVICE_LOCAL") {
            val notified = digitalKeyCloudRepo.notifyKeyEvent(
                context,
                this.keyId,
                keyId,
                16.toByte(),
                "TERMINATED",
                databean.vehicleOemId,
                "DEVICE_LOCAL"
            )
            // Only the local branch records a failed termination in statistics.
            if (!notified) {
                KeyStateStatistics.reportTerminated(
                    context,
                    databean.vehicleOemId,
                    databean.keyId,
                    -1
                )
                Logger2.error(TAG, "terminateKey notifyManageDigitalKeyToCloud failed!")
                return false
            }
            KeyStateStatistics.reportTerminated(
                context,
                databean.vehicleOemId,
                databean.keyId,
                0
            )
            deleteKeyFromSe(this.keyId)
        } else {
            false
        }
    }

    companion object {
        /**
         * Tag for every Logger2 call in this class.
         */
        private const val TAG = "ManageKeyTask"
    }
}
