/*
 * Builds and posts a request that creates a sharing mailbox. The provisioning info becomes JSON,
 * is wrapped as a DER UTF8String, is encrypted with AES-GCM under the dialog's secret and
 * algorithm, and is Base64-encoded with its IV in front. That payload is decrypted and parsed back
 * before it is packed, with the dialog's display information, notification token and mailbox
 * configuration, into a CreateMailboxRequest and sent as a POST. A 200 reply is parsed into
 * CreateMailboxResponse. Every other outcome returns null.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.nio.charset.Charset
import org.bouncycastle.asn1.ASN1UTF8String
import org.bouncycastle.asn1.DERUTF8String
import org.bouncycastle.util.encoders.Base64

class CreateMailboxTask(var mDialog: CarKeySharingDialog) : BasicRelayServerTask() {
    companion object {
        private const val TAG = "CreateMailboxTask"
        private const val DBG = false
    }

    /**
     * A fixed path segment, whereas DeleteMailboxTask takes its segment from the dialog's
     * mailboxId.
     */
    override fun getUrl(): String? = "create-mailbox"

    fun execute(provisioningInfo: ProvisionInfo): CreateMailboxResponse? {

        // This check runs first, so no encryption or request work happens while offline.
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return null
        }

        var requestJson = Gson().toJson(provisioningInfo, ProvisionInfo::class.java)

        Logger2.debug(TAG, "mailbox creation request info json = $requestJson")
        // DER wraps the JSON bytes as tag, length and content: a 10-byte JSON string becomes 12
        // bytes, and content over 127 bytes needs extra length bytes.
        val asn1Obj = DERUTF8String(requestJson).encoded
        Logger2.debug(
            TAG,
            "mailbox creation request info hex = ${ByteUtils.toHex(asn1Obj)}, size: ${asn1Obj.size}"
        )
        val mAlgorithm = mDialog.algorithm
        // A fresh random IV is drawn on each call because GCM must not reuse an IV with the same
        // key.
        val iv = AesUtils.randomBytes(12)
        if (mDialog.secret == null) {
            Logger2.error(TAG, "secret is null")
            return null
        }
        val encryptedData = AesUtils.aesGcmEncrypt(asn1Obj, mDialog.secret!!, mAlgorithm, iv, 16)
        if (encryptedData == null) {
            Logger2.error(TAG, "encrypted payload is null")
            return null
        }
        Logger2.debug(
            TAG,
            "encrypted payload: ${ByteUtils.toHex(encryptedData)}, size: ${encryptedData.size}"
        )
        // Payload is the IV followed by the encrypted data
        val encodeEncryptedData = Base64.toBase64String(iv + encryptedData)
        Logger2.debug(
            TAG,
            "base64 payload data: $encodeEncryptedData, payload data length: ${encodeEncryptedData.length}"
        )

        // The payload that was just built is decrypted and parsed back into ProvisionInfo. A JSON
        // syntax error here returns null before any network call.
        val decryptedData = AesUtils.aesGcmDecrypt(encodeEncryptedData, mDialog.secret!!, mAlgorithm)
        Logger2.debug(TAG, "decrypted data: ${ByteUtils.toHex(decryptedData)}")
        Logger2.debug(TAG, "decrypted data: ${ASN1UTF8String.getInstance(decryptedData!!).string}")
        val provisionInfo: ProvisionInfo
        try {
            provisionInfo = Gson().fromJson(ASN1UTF8String.getInstance(decryptedData).string, ProvisionInfo::class.java)
        } catch (ex: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return null
        }
        Logger2.debug(TAG, "sharing data: ${provisionInfo.content.genericSharingData.sharingData}")
        Logger2.debug(TAG, "sharing data type: ${provisionInfo.content.genericSharingData.sharingDataType}")

        var dialog: CarKeySharingDialog.Payload? = null
        var createMailboxRequest: CreateMailboxRequest? = null
        // Both fields are checked only after the encryption work, yet before the request is built,
        // so a missing field still ends without contacting the server.
        if (mDialog.displayInformation == null || mDialog.mailboxConfiguration == null) {
            Log.e(TAG, "create mailbox data null")
            return null
        }
        dialog = CarKeySharingDialog.Payload(mAlgorithm, encodeEncryptedData)
        // The mailbox itself gets only the algorithm and the encrypted payload, never the plain
        // provisioning JSON.
        createMailboxRequest = CreateMailboxRequest(dialog, mDialog.displayInformation!!, mDialog.token!!, mDialog.mailboxConfiguration!!)

        requestJson = Gson().toJson(createMailboxRequest, CreateMailboxRequest::class.java)
        Logger2.info(TAG, "postRequest json = $requestJson, end")

        val response = httpRequest(requestJson, mDialog, "POST")
        // Only an exact 200 counts as success; `use` closes that response on every exit from the
        // block.
        if (response != null && response.code == 200) {
            response.use {
                val body = it.body?.string() ?: ""
                Logger2.info(TAG, "response code: ${it.code}, body = $body")
                val responseData: CreateMailboxResponse?
                try {
                    // Gson returns null for an empty body, and the check below turns that into
                    // null too.
                    responseData = Gson().fromJson(body, CreateMailboxResponse::class.java)
                } catch (ex: JsonSyntaxException) {
                    Logger2.error(TAG, "Json parsing failure")
                    return null
                }
                Logger2.debug(TAG, "responseData = $responseData")
                if (responseData == null) {
                    Logger2.error(TAG, "response data null")
                    return null
                }
                return responseData
            }
        }
        Logger2.error(TAG, "response null or failed, ${response?.code}")
        // Responses that did not reach the `use` block are closed here.
        response?.close()
        return null
    }

    /**
     * Gson serializes this with the property names as JSON keys, so renaming a property changes
     * the request sent.
     */
    data class CreateMailboxRequest(
        var payload: CarKeySharingDialog.Payload,
        var displayInformation: CarKeySharingDialog.DisplayInformation,
        var notificationToken: CarKeySharingDialog.Token,
        var mailboxConfiguration: CarKeySharingDialog.MailboxConfiguration,
    )


    /**
     * Both properties are nullable because Gson leaves keys missing from the reply as null.
     */
    data class CreateMailboxResponse(
        val urlLink: String?,
        var isPushNotificationSupported: Boolean?
    )
}
