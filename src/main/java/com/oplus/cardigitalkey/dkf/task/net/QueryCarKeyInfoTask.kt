/*
 * Queries the server for this device's car key records, identified by the hex-encoded cplc and
 * optionally narrowed to one keyId, and parses the JSON reply into CakeyInfoResponse. Successful
 * full queries are saved to a local cache. The nested OkHttpCacheInterceptor is a lazily created
 * singleton wrapping one OkHttpCacheHelper. setup attaches it to the HTTP client, and every cache
 * method of the task delegates to it, so all task instances read and write the same store. The
 * interceptor itself forwards requests unchanged; caching happens only through explicit save and
 * remove calls.
 */
package com.oplus.cardigitalkey.dkf.task.net

import com.jalrovik.utils.AppUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.dkf.storage.OkHttpCacheHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.rus.RusManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class QueryCarKeyInfoTask : BasicNetTask() {
    companion object {
        const val SUC = "SUC"
        const val WAIT_ACTIVATE = "WAIT_ACTIVATE"
        private const val TAG = "QueryCarKeyInfoTask"
        private const val DBG = false
    }

    /**
     * 查询车钥匙信息
     *
     * @return 请求cplc --> keyId vehicleId vehicleName address等
     */
    fun execute(keyId: String? = null): CakeyInfoResponse? {

        // Both early checks return null before any request is built, so callers cannot tell
        // "offline" from "no cplc" except by the logs.
        if (!CarDigitalKeyService.hasNetworkConnection()) {
            Logger2.error(TAG, "netWork is disconnected")
            return null
        }

        if (ConfigUtil.cplc.isEmpty()) {
            Logger2.error(TAG, "cplc is null")
            return null
        }

        // Example body without a key: {"cplc":"<hex of cplc>"}; with keyId "k1", a second entry
        // "keyId":"k1" is added.
        val map = mutableMapOf(
            "cplc" to ByteUtils.toHex(ConfigUtil.cplc)
        )
        keyId?.let { map["keyId"] = it }

        val response = post(Gson().toJson(map))
        // 响应中含有密钥材料，只记录长度
        Logger2.debugLong(TAG, "POST RESULT length = ${response.length}")

        // An empty response string is treated like a transport failure and yields null rather than
        // a parsed object.
        if (response.isEmpty()) {
            Logger2.error(TAG, "$keyId 's CarkeyInfor is null")
            return null
        }

        val cakeyInfoResponse: CakeyInfoResponse
        try {
            // Only JsonSyntaxException is caught here; any other exception from parsing propagates
            // to the caller.
            cakeyInfoResponse = Gson().fromJson(
                response, CakeyInfoResponse::class.java
            )
        } catch (e: JsonSyntaxException) {
            Logger2.error(TAG, "Json parsing failure")
            return null
        }

        // A failed response is only logged and is still returned below, so callers must check
        // success themselves.
        if (!cakeyInfoResponse.success) {
            Logger2.error(TAG, "get CarkeyInfor fail")
        }

        // 成功但 data 为 null 时不记录
        if (!cakeyInfoResponse.success || cakeyInfoResponse.data?.isEmpty() == true) {
            // Reached when success is false or data is an empty list; success with data null skips
            // it, because data?.isEmpty() is then null, not true.
            val context = AppUtil.getAppContext()
            val url = RusManager.getInstance(context).handler.getOemServerUrl()
            TestDigitalKeyApiManager.instance.log(
                TAG,
                "query car key info error or empty, success = ${cakeyInfoResponse.success}," +
                        " isEmpty = ${cakeyInfoResponse.data?.isEmpty()}, url = $url"
            )
        }

        // 保存缓存
        if (cakeyInfoResponse.success && keyId == null) {
            // Only a successful query without keyId, the full list, is cached, so a single-key
            // lookup never replaces the cached list.
            OkHttpCacheInterceptor.instance.saveCakeyInfoResponse(cakeyInfoResponse)
        }

        return cakeyInfoResponse
    }

    override fun getUrl(): String {
        return "nfc/car-key/ccc/key/v1/query-car-key"
    }

    override fun setup(clientBuilder: OkHttpClient.Builder) {
        super.setup(clientBuilder)
        // The base setup runs first, then the shared interceptor instance is added, so every
        // client built by this task uses the same object.
        clientBuilder.addInterceptor(OkHttpCacheInterceptor.instance)
    }

    class OkHttpCacheInterceptor : Interceptor {
        companion object {
            /**
             * 365 * 24 * 60 * 60 = 31,536,000 seconds, one year.
             */
            private const val MAX_AGE = 365 * 24 * 60 * 60
            /**
             * Kotlin's lazy defaults to synchronized initialization, so concurrent first calls
             * still create a single instance.
             */
            val instance: OkHttpCacheInterceptor by lazy { OkHttpCacheInterceptor() }
        }

        /**
         * The helper is created once per interceptor with the application context, so it lives as
         * long as the singleton.
         */
        private val okHttpCacheHelper = OkHttpCacheHelper(AppUtil.getAppContext())

        override fun intercept(chain: Interceptor.Chain): Response {
            // The request and response pass through untouched.
            return chain.proceed(chain.request())
        }

        fun getCacheCakeyInfoResponse(): CakeyInfoResponse? {
            return okHttpCacheHelper.getCakeyInfoResponse()
        }

        fun saveCakeyInfoResponse(cakeyInfoResponse: CakeyInfoResponse) {
            okHttpCacheHelper.saveCakeyInfoResponse(cakeyInfoResponse)
        }

        fun removeOkHttpCache(keyId: String) {
            okHttpCacheHelper.removeOkHttpCache(keyId)
        }

        fun saveOkHttpCache(keyId: String, carInfoJson: String) {
            okHttpCacheHelper.saveOkHttpCache(keyId, carInfoJson)
        }

        fun updateOkHttpCacheStatus(keyId: String, status: String) {
            okHttpCacheHelper.updateOkHttpCacheStatus(keyId, status)
        }
    }

    /**
     * These wrappers go through the singleton, so results saved by one task instance are visible
     * to any other.
     */
    fun getCacheCakeyInfoResponse(): CakeyInfoResponse? {
        return OkHttpCacheInterceptor.instance.getCacheCakeyInfoResponse()
    }

    fun removeOkHttpCache(keyId: String) {
        OkHttpCacheInterceptor.instance.removeOkHttpCache(keyId)
    }

    fun saveOkHttpCache(keyId: String, carInfoJson: String) {
        OkHttpCacheInterceptor.instance.saveOkHttpCache(keyId, carInfoJson)
    }

    /*************************************************数据类*********************************************************/

    data class CakeyInfoResponse(
        var success: Boolean, var data: MutableList<CakeyInfo>?
    )

    /**
     * One key record inside CakeyInfoResponse.data; nullable fields may be absent from the server
     * JSON.
     */
    data class CakeyInfo(
        val keyId: String,
        val vehicleId: String,
        val pairingType: Int,
        val keyType: String,
        var status: String,
        val address: String?,
        val slotIdentBmp: String?,
        val slotIdentLst: String?,
        val vehiclePropDat: String?,
        val keyAtt: String?,
        val subAutoMaker: String,
        val endpointId: String,
        val signalingOffset: Int,
        val attestation: String?,
        val vehicleName: String?,
        val userAuthorizationGracePeriod: Long,
        val bleIrk: String?,
        val bleIntro: String?,
        val bleMaster: String?,
        val slotId: String?,

        val vehicleBrandId: String?,
        val vehicleSupportType: Int,
        val vehicleBrand: String?,
        val vehicleModel: String?,
        val cardImgUrl: String?,
        val sharingData: SharingData?,
        val activationRequired: Boolean?,
        val activationOptionsList: List<String>?,

        val shareKeys: List<SharedKey>?,
        val onlineSlotId: String?,
        val deviceConfiguration: String?,
        val sharingConfiguration: String?
    )

    /**
     * One entry of CakeyInfo.shareKeys.
     */
    data class SharedKey(
        val keyId: String, val vehicleId: String, val vehicleName: String, val status: String
    )

    data class SharingData(
        val writeDataPayloadBeforeCreate: String?,
        val dkaProtocolVersions: String?,
        val longTermSharedSecret: String?
    )
}
