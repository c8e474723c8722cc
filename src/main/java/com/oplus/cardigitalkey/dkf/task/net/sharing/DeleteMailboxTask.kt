/*
 * Deletes a sharing mailbox by sending a DELETE whose path segment is the dialog's mailboxId. It
 * returns true only for a 200 reply and false when offline or on any other result.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.utils.Logger2

class DeleteMailboxTask(var mDialog: CarKeySharingDialog) : BasicRelayServerTask() {
    companion object {
        private const val TAG = "DeleteMailboxTask"
        private const val DBG = false
    }

    override fun getUrl(): String? = mDialog.mailboxId

    fun execute(): Boolean {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }
        val tmpHashMap: HashMap<String, String> = HashMap()
        // An empty map serializes to "{}", so the DELETE carries an empty JSON object as its body.
        val tmpStr = Gson().toJson(tmpHashMap)
        val response = httpRequest(tmpStr, mDialog, "DELETE")
        Logger2.debug(TAG, "response code: ${response?.code}")
        val deleted = response != null && response.code == 200
        // The response is closed before the result is returned, whatever the status.
        response?.close()
        if (deleted) {
            return true
        }
        Logger2.error(TAG, "response null or failed")
        return false
    }

}
