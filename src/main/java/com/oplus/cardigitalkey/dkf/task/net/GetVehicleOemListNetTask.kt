/*
 * Fetches the automakers and their app package names from the server, or returns a fixed sample
 * list in debug mode. It returns null when offline, on an empty or unparseable response, when data
 * is missing, or when the list is empty. Otherwise it returns a new list holding the parsed
 * entries.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2

class GetVehicleOemListNetTask : BasicNetTask() {
    /**
     * One automaker and the package names linked to it.
     */
    data class AutomakerInfoDto(
        var automakerName: String,
        var pkgs: List<String>
    )

    data class QueryResult(
        var success: Boolean,
        var data: List<AutomakerInfoDto>
    )

    /**
     * Blocks while the request runs, because the post result is used straight away.
     */
    fun execute(): List<AutomakerInfoDto>? {
        if (ConfigUtil.helper.isDebugMode){
            // debug use
            return listOf(AutomakerInfoDto(
                "Automaker1",
                listOf("com.example.carkeytest", "com.jalrovik.wallet", "com.heytap.tas")
            ))
        }

        if(!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return null
        }

        /**
         * Posts with no request body.
         */
        val postRet = post()
        Logger2.debug(TAG, "POST RESULT = $postRet")
        if (postRet.isEmpty()) {
            Logger2.error(TAG, "POST failed, return")
            return null
        }

        var queryRet : QueryResult? = null
        /**
         * A parse failure is only logged and leaves queryRet null, which the check below turns
         * into a null return.
         */
        try {
            queryRet = Gson().fromJson(postRet, QueryResult::class.java)
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
        }
        /**
         * Gson can leave a non-null Kotlin property null when the field is absent, so this check
         * is needed despite the declared type.
         */
        if (queryRet?.data == null) {
            Logger2.error(TAG, "reponse data is null")
            return null
        }
        val automakerInfoList : ArrayList<AutomakerInfoDto> = ArrayList()
        queryRet.data.forEach{
            automakerInfoList.add(it)
            // Writes to standard output, not through Logger2.
            println("automaker = ${it.automakerName}")
        }
        /**
         * An empty list becomes null, so callers cannot tell "no automakers" apart from a failure.
         */
        if (automakerInfoList.isNotEmpty()) {
            return automakerInfoList
        } else {
            return null
        }
    }

    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/query-automaker-info"
    }

    companion object {
        private const val TAG = "GetVehicleOemListNetTask"
        private const val DBG = false
    }
}
