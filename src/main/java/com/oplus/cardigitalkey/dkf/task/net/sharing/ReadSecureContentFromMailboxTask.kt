/*
 * Reads a shared mailbox's secure content and turns it into provisioning data. execute checks
 * connectivity, posts an empty JSON object with the dialog through httpRequest, and passes any
 * HTTP 200 response to parseSecureContent. Parsing records the mailbox expiration and the payload
 * algorithm on the shared dialog, then decrypts the payload with the dialog's secret by AES-GCM.
 * It unwraps the decrypted bytes as an ASN.1 UTF8String and parses that text as ProvisionInfo
 * JSON. Every outcome is a ReadResult: the content with code 200, or null with the HTTP code or
 * 500.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.ProvisionInfo
import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Response
import org.bouncycastle.asn1.ASN1UTF8String

class ReadSecureContentFromMailboxTask(
    var mDialog: CarKeySharingDialog
) : BasicRelayServerTask() {

    companion object {
        private const val TAG = "ReadSecureContentFromMailboxTask"
        private const val DBG = false
    }

    override fun getUrl(): String {
        // The mailbox id itself serves as this task's URL value.
        return mDialog.mailboxId
    }

    /**
     * On a non-200 response the HTTP code is passed back: a 404 gives ReadResult(null, 404), while
     * no network or a null response gives 500. The response is closed on both the success path and
     * the failure path.
     */
    fun execute(): ReadResult {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return ReadResult(null, ReadResult.UNKNOWN_CODE)
        }
        // An empty map serializes to "{}", so the POST always carries an empty JSON object.
        val requestBean: HashMap<String, Any> = HashMap()
        val requestBodyJson: String = Gson().toJson(requestBean)
        val response: Response? = httpRequest(
            requestBodyJson,
            mDialog,
            "POST"
        )
        if (response != null && response.code == 200) {
            // use closes the response even if parsing throws. Because use is inline, the return
            // leaves execute directly.
            response.use { rsp ->
                return parseSecureContent(rsp)
            }
        }
        Logger2.error(TAG, "response null or failed code = " + response?.code)
        response?.close()
        return ReadResult(null, response?.code ?: ReadResult.UNKNOWN_CODE)
    }

    private fun parseSecureContent(response: Response): ReadResult {
        // A missing body becomes "", which Gson turns into null, so it ends in the "payload null
        // or expiration null" branch.
        val responseBodyJson: String = response.body?.string() ?: ""
        Logger2.debug(TAG, "response code: " + response.code + ", body = " + responseBodyJson)
        val responseData: ReadSecureContentResponse? = try {
            Gson().fromJson(responseBodyJson, ReadSecureContentResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return ReadResult(null, ReadResult.UNKNOWN_CODE)
        }
        Logger2.debug(TAG, "responseData = $responseData")
        // Payload and expiration are both required before the dialog is touched, so a partial
        // response leaves mailboxConfiguration and algorithm unchanged.
        if (responseData != null && responseData.payload != null && responseData.expiration != null) {
            // A new configuration gets "RWD" plus the server expiration. An existing one keeps its
            // other fields and only has its expiration replaced.
            if (mDialog.mailboxConfiguration == null) {
                mDialog.mailboxConfiguration = CarKeySharingDialog.MailboxConfiguration(
                    "RWD", responseData.expiration!!
                )
            } else {
                mDialog.mailboxConfiguration?.expiration = responseData.expiration!!
            }
            val encryptedData: String? = responseData.payload!!.data
            val algorithm: String? = responseData.payload!!.type
            if (encryptedData != null && algorithm != null) {
                // The algorithm is saved on the dialog before decryption, so it stays set even
                // when decryption later fails.
                mDialog.algorithm = algorithm
                val key: ByteArray? = mDialog.secret
                val decryptedData: ByteArray? = AesUtils.aesGcmDecrypt(encryptedData, key!!, algorithm)
                if (decryptedData == null) {
                    Logger2.error(TAG, "decrypted result null")
                    return ReadResult(null, ReadResult.UNKNOWN_CODE)
                }
                // The decrypted content carries key material, so it is only logged in debug builds.
                if (DBG) {
                    Logger2.infoLong(TAG, "decrypted data: " + ASN1UTF8String.getInstance(decryptedData).string)
                }
                // The decrypted bytes are first decoded as a DER UTF8String, and the resulting
                // string is the JSON that Gson maps to ProvisionInfo.
                val content: ProvisionInfo? = try {
                    Gson().fromJson(
                        ASN1UTF8String.getInstance(decryptedData).string,
                        ProvisionInfo::class.java
                    )
                } catch (e: JsonSyntaxException) {
                    Logger2.error(TAG, "Json parsing failure")
                    return ReadResult(null, ReadResult.UNKNOWN_CODE)
                }
                // Code 200 is returned even if Gson yields a null ProvisionInfo, for example for
                // an empty decoded string.
                return ReadResult(content, 200)
            }
            Logger2.error(TAG, "read secure content result null")
            return ReadResult(null, ReadResult.UNKNOWN_CODE)
        }
        Logger2.error(TAG, "payload null or expiration null")
        return ReadResult(null, ReadResult.UNKNOWN_CODE)
    }

    /**
     * resultCode is 200 on success, the HTTP status for non-200 replies, and UNKNOWN_CODE for
     * offline, null-response, JSON or decryption failures.
     */
    data class ReadResult(
        var data: ProvisionInfo?,
        var resultCode: Int
    ) {

        companion object {
            /**
             * A genuine HTTP 500 from the server yields the same result as a local failure.
             */
            const val UNKNOWN_CODE = 500
        }
    }

    /**
     * Gson fills these fields by JSON key. displayInformation is read only for toString and is not
     * used in parsing.
     */
    data class ReadSecureContentResponse(
        var displayInformation: CarKeySharingDialog.DisplayInformation?,
        val payload: CarKeySharingDialog.Payload?,
        var expiration: String?
    ) {

        /**
         * Nested objects are spelled out field by field, so the debug log at parseSecureContent
         * shows their contents; null parents print each field as null.
         */
        override fun toString(): String {
            return "ReadSecureContentResponse(displayInformation=DisplayInformation(title=" +
                displayInformation?.title + ", description=" + displayInformation?.description +
                ", imageURL=" + displayInformation?.imageURL + "), payload=Payload(type=" + payload?.type +
                ", data=" + payload?.data + "), expiration=" + expiration + ")"
        }
    }
}
