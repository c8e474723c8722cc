/*
 * Fetches a sharing token from the relay server. execute briefly points the shared dialog at the
 * host from RusManager's handler and turns on includeImei, then posts an empty JSON object to
 * "token". Afterwards it restores the saved host and turns includeImei off. A 200 response goes to
 * parseToken, which builds a Token only when both type and tokenData are present; every other case
 * returns null.
 */
package com.oplus.cardigitalkey.dkf.task.net.sharing

import android.content.Context
import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Response

class RetrieveTokenTask(
    var mDialog: CarKeySharingDialog
) : BasicRelayServerTask() {

    companion object {
        private const val TAG = "RetrieveTokenTask"
        private const val DBG = false
    }

    override fun getUrl(): String {
        // Unlike the mailbox tasks, this task uses a fixed "token" path instead of a
        // dialog-specific id.
        return "token"
    }

    fun execute(): CarKeySharingDialog.Token? {
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return null
        }
        val requestBean: HashMap<String, String> = HashMap()
        val requestBodyJson: String = Gson().toJson(requestBean)
        // The logged request body is always "{}", since the map is never filled.
        Logger2.infoLong(TAG, "postRequest json = $requestBodyJson")
        // The token is requested from the configured token host with the IMEI included;
        // the dialog's own host and flag are restored afterwards.
        val serverHostBackup: String? = mDialog.serverHost
        val context: Context = AppUtil.getAppContext()
        mDialog.serverHost = RusManager.getInstance(context).handler.getRelayServerUrl()
        mDialog.includeImei = true
        val response: Response? = httpRequest(
            requestBodyJson,
            mDialog,
            "POST"
        )
        // The restore runs on the normal path only. includeImei is set back to false whatever its
        // value was before.
        mDialog.serverHost = serverHostBackup
        mDialog.includeImei = false
        if (response != null && response.code == 200) {
            // use closes the response, and the inline return leaves execute with the parsed token.
            response.use { rsp ->
                return parseToken(rsp)
            }
        }
        Logger2.error(TAG, "response null or failed, " + response?.code)
        response?.close()
        return null
    }

    private fun parseToken(response: Response): CarKeySharingDialog.Token? {
        val responseBodyJson: String = response.body?.string() ?: ""
        // The body and the parsed response carry the token, so they are only logged in debug builds.
        if (DBG) {
            Logger2.infoLong(TAG, "response code: " + response.code + ", body = " + responseBodyJson)
        }
        val responseData: RetrieveTokenResponse? = try {
            Gson().fromJson(responseBodyJson, RetrieveTokenResponse::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return null
        }
        if (DBG) {
            Logger2.debug(TAG, "responseData = $responseData")
        }
        // A missing body becomes "" and parses to null, so it is rejected here along with replies
        // that lack either field.
        if (responseData == null || responseData.type == null || responseData.tokenData == null) {
            Logger2.error(TAG, "response data null")
            return null
        }
        return CarKeySharingDialog.Token(responseData.type, responseData.tokenData)
    }

    /**
     * Gson maps the "type" and "tokenData" keys. A missing key stays null, and parseToken treats
     * that as failure.
     */
    data class RetrieveTokenResponse(
        val type: String?,
        val tokenData: String?
    )
}
