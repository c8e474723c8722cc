/*
 * Stores a sharing dialog's provisioning info in a relay-server mailbox with an HTTP PUT. The info
 * is serialized to JSON, wrapped as a DER UTF8String, AES-GCM encrypted under the dialog's secret
 * and sent base64-encoded with the algorithm and notification token. Success means a 200 reply
 * whose body parses.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.util.encoders.Base64

/**
 * update mailbox task
 */
class UpdateMailboxTask(
    var mDialog: CarKeySharingDialog
) : BasicRelayServerTask() {

    companion object {
        private const val TAG = "UpdateMailboxTask"
        private const val DBG = false
    }

    /**
     * update mailbox
     */
    fun execute(provisionInfo: ProvisionInfo): Boolean {
        val logger = Logger2
        // Without a connection nothing is serialized or sent.
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            logger.logError(TAG, "netWork is disconnected")
            return false
        }
        // Sent as toJson wrote it: its escape sequences are part of the JSON values.
        val jsonBytes = Gson().toJson(provisionInfo, ProvisionInfo::class.java)
        logger.logDebug(TAG, "update mailbox json = $jsonBytes")
        // The plaintext is the DER encoding, so it carries a tag and length header in front of the
        // JSON bytes.
        val reqMessageStr = DERUTF8String(jsonBytes).encoded
        logger.infoLong(TAG, "update mailbox hex = ${ByteUtils.toHex(reqMessageStr)}," +
                " size: ${reqMessageStr.size}")
        // A fresh random nonce is drawn for every call, since GCM must never reuse a nonce under
        // the same key.
        val nonce = AesUtils.randomBytes(12)
        val encrypted = AesUtils.aesGcmEncrypt(
            reqMessageStr, mDialog.secret!!, mDialog.algorithm, nonce, 16)
        if (encrypted == null) {
            logger.logError(TAG, "update mailbox Aes encrypt failed")
            return false
        }
        logger.logDebug(TAG, "update mailbox encrypted = ${ByteUtils.toHex(encrypted)}")
        // nonce followed by the ciphertext
        val encodedText = Base64.toBase64String(ByteUtils
            .hexToBytes(ByteUtils.toHex(nonce) + ByteUtils.toHex(encrypted)))
        logger.infoLong(
            TAG, "update mailbox encodedText = $encodedText end")
        val payload = CarKeySharingDialog.Payload(mDialog.algorithm, encodedText)
        val notificationToken = mDialog.token!!
        val jsonObj = Gson().toJson(
            UpdateMailboxRequest(payload, notificationToken), UpdateMailboxRequest::class.java)
        logger.logDebug(TAG, "update mailbox result json = $jsonObj")
        if (jsonObj == null) {
            return false
        }
        val response = httpRequest(jsonObj, mDialog, "PUT")
        // A non-200 response is still closed to free its connection.
        if (response == null || response.code != 200) {
            logger.logError(TAG, "response null or failed code = ${response?.code}")
            response?.close()
            return false
        }
        response.use {
            // A missing body becomes "", which Gson parses to null, so the method returns false.
            val responseStr: String = it.body?.string() ?: ""
            logger.logDebug(TAG, "response code: " +
                    "${response.code}, body = $responseStr")
            return try {
                Gson().fromJson(
                    responseStr,
                    UpdateMailboxResponse::class.java
                ) != null
            } catch (e: JsonSyntaxException) {
                logger.logError(TAG, "Json parsing failure")
                false
            }
        }
    }

    /**
     * Gson uses these property names as the JSON keys.
     */
    data class UpdateMailboxRequest(
        var payload: CarKeySharingDialog.Payload,
        var notificationToken: CarKeySharingDialog.Token
    )

    data class UpdateMailboxResponse(
        var isPushNotificationSupported: Boolean
    )

    /**
     * The request URL is the dialog's mailbox id.
     */
    override fun getUrl(): String = mDialog.mailboxId
}
