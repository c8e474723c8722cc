/*
 * Forwards car-key bind and delete requests to a content provider through ContentResolver.call,
 * each on a background coroutine. Both public methods build the same three-entry bundle and hand
 * it to the private call helper. That helper throws when the provider returns no bundle or a
 * "code" of -1. bindVehicle only logs such failures, while deleteCarKey turns them into a false
 * result.
 */
package com.oplus.cardigitalkey.utils

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.os.bundleOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

object CarLinkManager {

    /**
     * SupervisorJob keeps one failed request from cancelling the shared scope for later requests.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private fun call(context: Context, method: String, bundle: Bundle): Bundle {
        val uri = Uri.parse("content://com.heytap.opluscarlink.dkf.DKFProvider")
        val result = context.contentResolver.call(uri, method, null, bundle)
            ?: throw NullPointerException("result is null")
        // A reply with no "code" entry also reads as -1, so it counts as a failure.
        val code = result.getInt("code", -1)
        if (code == -1) {
            throw NullPointerException("code is fail")
        }
        return result
    }

    /**
     * Returns the Job at once; the provider's reply bundle is discarded.
     */
    fun bindVehicle(context: Context, ssoId: String, type: String, keyId: String) = scope.launch {
        Logger.d("CarLinkManager", "bindVehicle $ssoId $type $keyId")
        runCatching {
            val bundle = bundleOf("key_id" to keyId, "type" to type, "sso_id" to ssoId)
            val result = call(context, "bindVehicle", bundle)
            result
        }.onFailure { e ->
            Logger.e("CarLinkManager", "bindVehicle onFailure", e)
        }
    }

    fun deleteCarKey(
        context: Context,
        ssoId: String,
        type: String,
        keyId: String
    ) = scope.async {
        Logger.d("CarLinkManager", "deleteCarKey $ssoId $type $keyId")
        runCatching {
            val bundle = bundleOf("key_id" to keyId, "type" to type, "sso_id" to ssoId)
            call(context, "deleteCarKey", bundle)
            true
        }.onFailure { e ->
            Logger.e("CarLinkManager", "deleteCarKey", e)
        }.getOrDefault(false)
    }
}
