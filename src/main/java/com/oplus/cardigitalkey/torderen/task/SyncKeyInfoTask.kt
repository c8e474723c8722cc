/*
 * Syncs a stored key's status and vehicle data, preferring values fetched from the cloud over the
 * caller's, then saves the key unless its status is terminated. It implements TorderenTask
 * directly, so each normal path ends by calling either reportErrorCode or onResult.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.google.gson.Gson
import com.oplus.cardigitalkey.dkf.key.DigitalKeyManager
import com.oplus.cardigitalkey.dkf.task.net.torderen.TorderenCloudRepositroyImpl
import com.oplus.cardigitalkey.torderen.core.CallInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.CoroutineScope
import org.torderen.android.digitalkey.ResultCallback

class SyncKeyInfoTask(
    private val keyId: ByteArray,
    private val keyStatus: Int,
    private val vehicleProprietaryData: String,
    private val callback: ResultCallback<Unit>
) : TorderenTask {

    /**
     * The lazy delegate just returns the TorderenCloudRepositroyImpl object, so every task uses
     * that one shared instance.
     */
    private val digitalKeyCloudRepo: TorderenCloudRepositroyImpl by lazy { TorderenCloudRepositroyImpl }

    override suspend fun execute(context: Context, callInfo: CallInfo, scope: CoroutineScope) {
        val keyIdHex = ByteUtils.toHex(keyId)
        
        Logger2.debug(TAG, "execute: keyId=$keyIdHex, keyStatus=$keyStatus, vehicleProprietaryData=$vehicleProprietaryData")
        val digitalKey = DigitalKeyManager.getInstance(context).findKeyById(keyId)
        if (digitalKey == null) {
            Logger2.error(TAG, "execute: key not found in local database, keyId=$keyIdHex")
            callback.reportErrorCode(20100)
            return
        }
        // A failed cloud fetch is logged and turned into null, so the sync falls back to the
        // caller's values instead of failing.
        val cloudResponse = try {
            digitalKeyCloudRepo.getSyncKeyInfo(context, keyIdHex)
        } catch (e: Exception) {
            Logger2.error(TAG, "execute: failed to get sync data from cloud, keyId=$keyIdHex", e)
            null
        }
        // Status takes the cloud value when present, else the caller's keyStatus, and is set on
        // the key even when it is terminated.
        val finalKeyStatus = cloudResponse?.keyStatus ?: keyStatus
        digitalKey.status = finalKeyStatus
        // Cloud data wins only when non-empty; with an empty cloud value and caller value "abc",
        // "abc" is kept, and if both are empty the stored value is left unchanged.
        val finalVehicleProprietaryData = cloudResponse?.vehicleProprietaryData?.takeIf { it.isNotEmpty() }
            ?: vehicleProprietaryData.takeIf { it.isNotEmpty() }
        if (finalVehicleProprietaryData != null) {
            digitalKey.vehicleProprietaryData = finalVehicleProprietaryData
            Logger2.debug(TAG, "execute: updated vehicleProprietaryData, keyId=$keyIdHex")
        }
        cloudResponse?.vehicleProfile?.let { vehicleProfile ->
            digitalKey.vehicleProfile = Gson().toJson(vehicleProfile)
            Logger2.debug(TAG, "execute: updated vehicleProfile, keyId=$keyIdHex")
        }
        
        // A terminated status (5) skips saving, yet the callback still gets onResult; a failed
        // save reports -1 and returns.
        if (finalKeyStatus != KEY_STATUS_TERMINATED) {
            try {
                DigitalKeyManager.getInstance(context).saveDigitalKeyData(listOf(digitalKey))
                Logger2.debug(TAG, "execute: saved to database, keyId=$keyIdHex, status=$finalKeyStatus")
            } catch (e: Exception) {
                Logger2.error(TAG, "execute: failed to save to database, keyId=$keyIdHex", e)
                callback.reportErrorCode(-1)
                return
            }
        } else {
            Logger2.debug(TAG, "execute: key is terminated, skip saving to database, keyId=$keyIdHex")
        }
        
        callback.onResult(Unit)
    }

    companion object {
        private const val TAG = "SyncKeyInfoTask"
        
        private const val KEY_STATUS_TERMINATED = 5
    }
}
