/*
 * Fetches a sharing dialog's display information from its mailbox with one GET request and parses
 * the JSON reply with Gson. getUrl supplies the dialog's mailbox id to the base relay server task.
 * execute returns null when offline, on a missing or non-200 response, or when the body isn't
 * valid JSON.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.utils.Logger2
import kotlin.io.use
import okhttp3.Response

class ReadDisplayInformationFromMailboxTask(mDialog: CarKeySharingDialog) :
    BasicRelayServerTask() {

    var mDialog: CarKeySharingDialog = mDialog
    override fun getUrl(): String {
        return mDialog.mailboxId
    }

    fun execute():
            CarKeySharingDialog.DisplayInformation? {


        // check network state
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return null
        }

        val postRequestParam: HashMap<String, Any> = HashMap()
        val requestBodyStr = Gson().toJson(postRequestParam)
        val response :  Response? = httpRequest(requestBodyStr, mDialog, "GET")
        // A non-200 response is closed here without reading its body.
        response?.takeIf { it.code != 200 }?.close()
        // use closes the 200 response when the block exits, including through the return inside
        // it, because use is inline and that return leaves execute.
        response?.takeIf { it.code == 200 }?.use {
            with(it) {
                // A missing body is read as an empty string and passed to Gson like any other
                // text.
                val bodyContent: String = body?.string() ?: ""
                Logger2.debug(
                    TAG, "response code: $code" +
                            ", body = ${bodyContent}"
                )

                val responseData =
                    try {
                        Gson().fromJson<CarKeySharingDialog.DisplayInformation>(
                            bodyContent,
                            CarKeySharingDialog.DisplayInformation::class.java
                        )
                    } catch (e: JsonSyntaxException) {
                        Logger2.error(TAG, "Json parsing failure")
                        null
                    }
                Logger2.debug(TAG, "responseData = $responseData")
                return responseData
            }
        }
        Logger2.error(TAG, "response null or failed")
        return null
    }

    companion object {
        private const val TAG = "ReadDisplayInformationFromMailbox"
        private const val DBG = false
    }
}
