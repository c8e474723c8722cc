/*
 * Sends a key's user-authorization grace period to the server and reports whether the server
 * accepted it. update checks the network connection, serializes a UserAuthorizationGracePeriodReq
 * with Gson, posts it to the getUrl path through the inherited post method and parses the reply
 * into UserAuthorizationGracePeriodResponse. It returns true only when the reply is non-empty,
 * parses without error and has success set.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.utils.Logger2

internal class UAUpdateNetTask(gracePeriod: Int) : BasicNetTask() {

    companion object {
        private const val TAG = "UAUpdateNetTask"
    }

    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/rke-ua-grace-period"
    }

    /**
     * Both fields default to null, and Gson leaves null fields out of its output by default, so a
     * field that is not set is not sent.
     */
    data class UserAuthorizationGracePeriodReq(
        val keyId: String? = null,
        val userAuthorizationGracePeriod: Int? = null,
    ) {
        override fun toString(): String {
            return "UserAuthorizationGracePeriodReq(keyId=$keyId, userAuthorizationGracePeriod=$userAuthorizationGracePeriod)"
        }
    }

    /**
     * @param success 是否请求成功
     */
    data class UserAuthorizationGracePeriodResponse(
        var success: Boolean,
        var data: Boolean
    )

    fun update(keyId: String, userAuthorizationGracePeriod: Int): Boolean {
        Logger2.debug(
            TAG,
            "update userAuthorizationGracePeriod=$userAuthorizationGracePeriod ,keyId=$keyId"
        )

        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return false
        }

        val uaGpReq =
            UserAuthorizationGracePeriodReq(keyId = keyId, userAuthorizationGracePeriod = userAuthorizationGracePeriod)
        val gson = Gson()
        /**
         * The class is passed explicitly, so Gson serializes the object by its declared type.
         */
        val json = gson.toJson(uaGpReq, UserAuthorizationGracePeriodReq::class.java)
        Logger2.debug(TAG, "request json = $json")
        val postResult = post(json)
        /**
         * An empty reply counts as a failed request, and nothing is parsed.
         */
        if (postResult.isEmpty()) {
            Logger2.error(TAG, "UAUpdate postResult failed!!")
            return false
        }
        val uaGpResponse: UserAuthorizationGracePeriodResponse
        try {
            // Any exception is caught here, not only syntax errors, and the raw reply is logged
            // together with the exception message.
            uaGpResponse = gson.fromJson(postResult, UserAuthorizationGracePeriodResponse::class.java)
        } catch (e: Exception) {
            Logger2.error(TAG, "decode response failed, post result = $postResult${e.message}")
            return false
        }
        /**
         * Only success decides the result; the response's data flag is never checked.
         */
        if (!uaGpResponse.success) {
            Logger2.error(TAG, "update userAuthorizationGracePeriod fail")
            return false
        }

        Logger2.debug(TAG, "update userAuthorizationGracePeriod success:$postResult")
        return true
    }
}
