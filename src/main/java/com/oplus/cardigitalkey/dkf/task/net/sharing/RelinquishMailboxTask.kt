/*
 * Gives up a mailbox on the server. execute checks connectivity and sends an empty JSON object by
 * PATCH, using the dialog's mailbox id as the URL value. It closes the response and reports true
 * only for HTTP 200.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Response

class RelinquishMailboxTask(
    var mDialog: CarKeySharingDialog
) : BasicRelayServerTask() {

    companion object {
        private const val TAG = "RelinquishMailboxTask"
        private const val DBG = false
    }

    override fun getUrl(): String {
        return mDialog.mailboxId
    }

    fun execute(): Boolean {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }
        val requestBean: HashMap<String, Any> = HashMap()
        val requestBodyJson: String = Gson().toJson(requestBean)
        val response: Response? = httpRequest(
            requestBodyJson,
            mDialog,
            "PATCH"
        )
        Logger2.debug(TAG, "response code: " + response?.code)
        // The response is closed before its code is tested; the status code stays readable after
        // closing.
        response?.close()
        if (response != null && response.code == 200) {
            return true
        }
        Logger2.error(TAG, "response null or failed, code: " + response?.code)
        return false
    }
}
