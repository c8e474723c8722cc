/*
 * Posts a mailbox id, status and key id as JSON through the inherited post call, then reads the
 * reply's success flag. It returns false without posting when there is no network connection, and
 * also when post returns an empty string or the reply is not valid JSON.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.utils.Logger2

class ModifySharingRecordNetTask : BasicNetTask() {

    fun execute(mailboxId: String, status: String?, keyId: String?): Boolean {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.debug(TAG, "netWork is disconnected")
            return false
        }
        val request = ModifyRequest(mailboxId, status, keyId)
        val json: String = Gson().toJson(request, ModifyRequest::class.java)
        Logger2.debug(TAG, "request json = $json")

        val postResult = post(json)
        // An empty reply from post counts as failure, so it is never handed to the parser.
        return if (postResult.isEmpty()) {
            Logger2.error(TAG, "modify postResult failed!!")
            false
        } else {
            Logger2.debug(TAG, "POST RESULT = $postResult")
            try {
                val response = Gson().fromJson(postResult, ModifyResponse::class.java)
                // The method's result is the server's success value itself, not merely whether a
                // reply arrived.
                response.success
            } catch (e: JsonSyntaxException) {
                Logger2.error(TAG, "Json parsing failure")
                false
            }
        }
    }

    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/dkf/modify-shared-card"
    }

    /**
     * With Gson's default settings, a null status or keyId is left out of the request JSON
     * entirely rather than sent as null.
     */
    data class ModifyRequest(val mailboxId: String, val status: String?,
                             val keyId: String?)
    data class ModifyResponse(val success: Boolean)

    companion object {
        private const val TAG = "ModifySharingRecordNetTask"
        private const val DBG = false

        const val ADD_EXPIRED = "ADD_EXPIRED"
    }
}
