/*
 * Serves account information and access tokens for one app id by choosing between the local token
 * cache, a new login and a token refresh. getAccountTokenAsync reads the usercenter login state
 * and the cached AuthResponse, then answers from the cache, clears it, or starts login or
 * requestRefreshToken. getAccountToken wraps that asynchronous path in a blocking wait. login and
 * requestRefreshToken each open a trace chain, record a start entry, run their request through
 * asyncManager, and record an end entry before passing the result on. convertAuthResponse turns
 * the AuthResponse results of the lazy helpers into AcAccountToken for callers.
 */
package com.calnotec

import android.app.Activity
import android.content.Context
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Bound to one appId for its whole life; every request, cache read and log line uses that id.
 */
internal class Forwarder(private val appId: String) : AcOldAccountClient() {

    /**
     * Runs the account-info, login and refresh requests under an event name and trace id; its
     * timeout also bounds the blocking wait in getAccountToken.
     */
    private val asyncManager = RequestCallback("AcInnerAccountClient", appId)

    init {
        // The timeout is read from the config once, at construction, so later config changes do
        // not reach this instance; 0 makes getAccountToken wait without limit.
        asyncManager.setTimeoutMillis(AcAccountManager.getConfig(appId).timeout)
    }

    /**
     * The JVM getter is renamed because a delegated property gets a generated getTokenCache
     * getter, which would clash with the explicit getTokenCache() below.
     */
    @get:JvmName("lazyTokenCache")
    private val tokenCache by lazy {
        AuthLocalFetcher()
    }

    /**
     * Built on first use, when the first refresh runs.
     */
    private val refreshApi by lazy {
        RefreshTimeTracker()
    }

    private val authApi by lazy {
        AppInfo()
    }

    fun getAppId(): String = appId

    /**
     * Returns the same lazily built instance this class reads from and clears, so outside changes
     * to it affect this class's cache decisions.
     */
    fun getTokenCache(): AuthLocalFetcher = tokenCache

    /**
     * The upload check runs before the request, and the trace id is generated once so the request
     * and its log line share it.
     */
    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
        ChainManager.checkUploadAsync()
        val traceId = TraceUtil.generateTraceId()
        asyncManager.executeAsync(
            REQUEST_ACCOUNT_INFO,
            traceId,
            callback
        ) { innerCallback ->
            authApi.getAccountInfo(appId, traceId) { response ->
                AcLogUtil.i(
                    TAG,
                    "getAccountInfo response ${response.code}, appId: $appId, traceId: $traceId"
                )
                // The raw response goes on unchanged; unlike the token paths, no conversion or
                // error remapping happens here.
                innerCallback.call(response)
            }
        }
    }

    /**
     * Blocking form of getAccountTokenAsync: it waits on a one-count latch for the callback, then
     * returns whatever was stored or a fallback error.
     */
    override fun getAccountToken(): AcApiResponse<AcAccountToken> {
        AcLogUtil.i(
            TAG,
            "execute getAccountToken on ${Thread.currentThread().id}, appId: $appId"
        )
        // Blocking the main thread would freeze the UI, so the call is refused with
        // GET_TOKEN_IN_MAIN_ERROR before any wait starts.
        if (TaskRunner.dispatcher.isMainThread()) {
            AcLogUtil.e(TAG, "getAccountToken error: main thread")
            return AcApiResponse(
                ResponseEnum.GET_TOKEN_IN_MAIN_ERROR.code,
                ResponseEnum.GET_TOKEN_IN_MAIN_ERROR.remark,
                null
            )
        }
        val timeout = asyncManager.getTimeoutMillis()
        val latch = CountDownLatch(1)
        // Holds the response across threads; it stays null if the callback has not delivered by
        // the time the wait ends.
        val resultRef = Ref.ObjectRef<AcApiResponse<AcAccountToken>>()
        try {
            // The sink is given both the result holder and the latch that the wait below depends
            // on.
            val resultSink = LatchResultSink(resultRef, latch)
            getAccountTokenAsync(object :
                AcCallback<AcApiResponse<AcAccountToken>> {
                override fun call(response: AcApiResponse<AcAccountToken>) {
                    AcLogUtil.i(TAG, "getAccountToken callback")
                    resultSink.onResult(response)
                }
            })
            // A zero timeout means wait until the callback arrives; otherwise the wait gives up
            // after the configured number of milliseconds.
            if (timeout == 0L) {
                latch.await()
            } else {
                latch.await(timeout, TimeUnit.MILLISECONDS)
            }
        } catch (e: Exception) {
            // An interrupted wait or an exception thrown while starting the async call ends up
            // here, leaving the result unset unless the callback already ran.
            AcLogUtil.e("AcThreadPoolUtils", "runInBlock error: ${e.message}")
        }
        // A timed-out or failed wait leaves the holder empty, so ERROR_UNKNOWN_INNER_ERROR is
        // returned instead of null.
        val acApiResponse: AcApiResponse<AcAccountToken> = resultRef.element ?: AcApiResponse(
            ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.code,
            ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.remark
        )
        AcLogUtil.i(
            TAG,
            "getAccountToken response on ${Thread.currentThread().id}, code: ${acApiResponse.code}, appId: $appId"
        )
        // The upload check runs again after the result is known, matching the check in
        // getAccountInfo.
        ChainManager.checkUploadAsync()
        return acApiResponse
    }

    /**
     * Picks one action from the usercenter login state and the cache, and calls the callback
     * exactly once along every branch.
     */
    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        val context = AcAccountManager.getApplicationContext()
        //获取usercenter登录状态
        val isAcLogin = try {
            // The branches below only act on 1 (logged in) and 2 (logged out); a failed check
            // yields 0, so only the cache-based rules apply.
            AcEnvUtil.isAccountLogin(context)
        } catch (t: Throwable) {
            AcLogUtil.e("AcEnvUtil", "get login status error: $t")
            0
        }
        val cache = tokenCache.getLocalAuthResponse(appId)
        AcLogUtil.s(TAG, "getAccountTokenAsync cache ${cache.toJsonString()}, appId: $appId")
        AcLogUtil.i(TAG, "isAcLogin $isAcLogin, has cache? ${cache.isSuccess()}")
        // Wraps login and refresh results: success passes through, and any failure is reported as
        // ERROR_NOT_AUTH, dropping the original code.
        val tokenCallback = object : AcCallback<AcApiResponse<AcAccountToken>> {
            override fun call(response: AcApiResponse<AcAccountToken>) {
                AcLogUtil.s(
                    TAG,
                    "getAccountTokenAsync callback ${response.toJsonString()}, appId: $appId"
                )
                AcLogUtil.i(
                    TAG,
                    "getAccountTokenAsync callback code: ${response.code}, data is null? ${response.data == null}"
                )
                if (response.isSuccess()) {
                    callback.call(response)
                } else {
                    callback.call(
                        AcApiResponse(
                            ResponseEnum.ERROR_NOT_AUTH.code,
                            ResponseEnum.ERROR_NOT_AUTH.remark
                        )
                    )
                }
            }
        }

        //已登录账号中心，本地无缓存
        if (isAcLogin == 1 && !cache.isSuccess()) {
            // Logged in at usercenter but nothing usable cached, so a login is tried without
            // showing a page.
            AcLogUtil.i(
                TAG,
                "getAccountTokenAsync to login"
            )
            login(context, false, tokenCallback)
        } else if (isAcLogin == 2 && cache.isSuccess() && cache.data != null) {
            // The usercenter account is logged out while a token is still cached, so the cache for
            // this appId is wiped and the caller is told it is not authorised.
            AcLogUtil.i(TAG, "getAccountTokenAsync， ac logout, clear")
            //未登录/登出账号中心，缓存里有
            tokenCache.clearAll(appId)
            callback.call(
                AcApiResponse(
                    ResponseEnum.ERROR_NOT_AUTH.code,
                    ResponseEnum.ERROR_NOT_AUTH.remark
                )
            )
            return
        } else if (cache.isSuccess() && cache.data != null) {
            // Expiry fields are epoch milliseconds and the refresh-advance fields are seconds,
            // hence the factor 1000.
            val data = cache.data!!
            // Example: refreshTokenExp 1,000,000 and refreshTokenRfAdv 60 give 1,000,000 − 60,000
            // = 940,000, so the token counts as expired 60 s early; missing values count as 0.
            val refreshTokenExpTime = (data.refreshTokenExp ?: 0L) -
                    (data.refreshTokenRfAdv ?: 0L) * 1000
            val accessTokenExpTime = (data.accessTokenExp ?: 0L) -
                    (data.accessTokenRfAdv ?: 0L) * 1000
            // A negative threshold only arises when an advance exceeds its expiry, for example exp
            // 0 with advance 5; the cached token is then returned as it is.
            if (refreshTokenExpTime < 0 || accessTokenExpTime < 0) {
                AcLogUtil.i(TAG, "getAccountTokenAsync expTime is null, return")
                callback.call(convertAuthResponse(cache))
                return
            }
            // Both expiries are 0 with no advance, so there is no expiry to judge and a refresh is
            // forced.
            if ((data.refreshTokenExp ?: 0L) == 0L && (data.accessTokenExp ?: 0L) == 0L) {
                AcLogUtil.i(TAG, "getAccountTokenAsync refreshTokenExp=0 ,  to refresh")
                requestRefreshToken(false, tokenCallback)
                return
            }
            // Any single zero expiry left over here yields a threshold of 0, which now always
            // passes, so that token is treated as expired.
            val now = System.currentTimeMillis()
            AcLogUtil.d(TAG, "now $now")
            AcLogUtil.d(
                TAG,
                "refreshTokenGap $refreshTokenExpTime, accessTokenGap $accessTokenExpTime"
            )
            // The refresh token is checked first, because a stale refresh token cannot refresh and
            // needs a full login.
            if (now >= refreshTokenExpTime) {
                AcLogUtil.i(TAG, "getAccountTokenAsync rf exp, to login")
                login(context, false, tokenCallback)
            } else if (now >= accessTokenExpTime) {
                // Only the access token is past its threshold, so the still-valid refresh token is
                // used to get a new one.
                AcLogUtil.i(TAG, "getAccountTokenAsync ac exp, to refresh")
                //实际逻辑用刷新
                requestRefreshToken(false, tokenCallback)
            } else {
                // Both thresholds lie in the future, so the cached token is handed back without
                // any request.
                AcLogUtil.i(TAG, "getAccountTokenAsync callback finish")
                callback.call(convertAuthResponse(cache))
            }
        } else {
            // No cache and no login to act on, including a failed login-state check with nothing
            // cached.
            AcLogUtil.i(
                TAG,
                "getAccountTokenAsync no cache"
            )
            callback.call(
                AcApiResponse(
                    ResponseEnum.ERROR_NOT_AUTH.code,
                    ResponseEnum.ERROR_NOT_AUTH.remark
                )
            )
        }
    }

    /**
     * Reads the id from the "AuthLocal" cache; if the id is empty but can be parsed from the id
     * token, the updated response is saved first, so later calls skip parsing.
     */
    override fun getId(): AcApiResponse<String> {
        AcLogUtil.i("AcInnerAccountClient", "execute getId on ${Thread.currentThread().id}, appId: $appId")
        val response: AcApiResponse<String> = AcRequestHelper.run {
            val authResponse =
                AcRequestHelper.loadCache("AuthLocal", appId, AuthResponse::class.java)
            if (authResponse != null) {
                if (authResponse.id.isNullOrEmpty() && parseIdToken(authResponse)) {
                    saveAuthResponse(authResponse, appId)
                }
                if (!authResponse.id.isNullOrEmpty()) {
                    AcApiResponse(ResponseEnum.SUCCESS.code, data = authResponse.id)
                } else {
                    AcLogUtil.e("AcGetProfileApi", "parse token to id error. id is null!")
                    AcApiResponse(ResponseEnum.PARSE_ID_ERROR.code, ResponseEnum.PARSE_ID_ERROR.remark)
                }
            } else {
                AcLogUtil.e("AcGetProfileApi", "Can't get id for it didn't auth login")
                AcApiResponse(ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark)
            }
        }
        AcLogUtil.i(
            "AcInnerAccountClient",
            "getId response on ${Thread.currentThread().id}, code: ${response.code}, appId: $appId"
        )
        return response
    }

    /**
     * Only checks that cached data exists; an expired token still counts as existing.
     */
    override fun isTokenExist(): Boolean {
        val authResponse = tokenCache.getLocalAuthResponse(appId)
        val isExist = authResponse.data != null
        AcLogUtil.i("AcInnerAccountClient", "isTokenExist $isExist")
        return isExist
    }

    /**
     * Performs a usercenter login through tokenCache and traces it from start to end under one
     * trace id.
     */
    override fun login(
        context: Context,
        isShowPage: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        val startTime = System.currentTimeMillis()
        val traceId = TraceUtil.generateTraceId()
        val config = AcAccountManager.getConfig(appId)
        val chain = ChainManager.createChain(traceId, appId, "0")
        // Records the end entry, closes the chain (marked as failed when the response is not a
        // success) and only then calls the caller's callback.
        val loginCallback = object : AcCallback<AcApiResponse<AcAccountToken>> {
            override fun call(response: AcApiResponse<AcAccountToken>) {
                val endTime = System.currentTimeMillis()
                val chainMap =
                    mutableMapOf<String, Any?>(
                        "bizAppId" to appId,
                        "bizAppKey" to config.appKey,
                        "threadId" to Thread.currentThread().id,
                        "code" to response.code
                    )
                if (response.msg != null)
                    chainMap["message"] = response.msg

                chain.add(
                    chainMap,
                    endTime,
                    System.currentTimeMillis(),
                    TAG_LOGIN_AC,
                    "end",
                    null,
                    (response.data?.let {
                        // Only whether the access token and device id are non-empty is logged,
                        // never their values.
                        mapOf<String, Any?>(
                            "at" to !it.accessToken.isNullOrEmpty(),
                            "dd" to !it.deviceId.isNullOrEmpty(),
                        )
                    } ?: emptyMap<String, Any?>()).toString(),
                    response.isSuccess()
                )
                ChainManager.removeChain(traceId, !response.isSuccess())
                callback.call(response)
            }
        }
        val appKey = config.appKey
        // The event name tells Activity contexts ("…_1") apart from others ("…_0").
        val event = "$REQUEST_AUTH_SIGN_IN_" + if (context is Activity) "1" else "0"
        val requestBlock = { innerCallback: AcCallback<Any> ->
            tokenCache.loginAc(
                context,
                traceId,
                config.appId,
                appKey,
                isShowPage
            ) { response ->
                AcLogUtil.i(
                    TAG,
                    "login response ${response.code}, appId: $appId, traceId: $traceId"
                )
                // The cached-form response is turned into AcAccountToken before it reaches
                // asyncManager's inner callback.
                innerCallback.call(convertAuthResponse(response))
            }
        }
        // The start entry is added before the request runs, so it always comes before the end
        // entry for the same trace id.
        chain.add(
            mutableMapOf<String, Any?>(
                "bizAppId" to appId,
                "bizAppKey" to appKey,
                "threadId" to Thread.currentThread().id
            ),
            startTime,
            System.currentTimeMillis(),
            TAG_LOGIN,
            "start",
            mapOf<String, Any?>("isShowPage" to isShowPage.toString()).toString(),
            null
        )
        asyncManager.executeAsync(
            event,
            traceId,
            loginCallback,
            requestBlock
        )
    }

    /**
     * Public refresh asks for the old token to be refreshed (true); the cache-driven path in
     * getAccountTokenAsync passes false.
     */
    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        requestRefreshToken(true, callback)
    }

    /**
     * Mirrors login: it creates a chain, records start and end entries, and converts the
     * lastRefreshToken result to AcAccountToken.
     */
    fun requestRefreshToken(
        isRefreshOldToken: Boolean,
        callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        val traceId = TraceUtil.generateTraceId()
        val config = AcAccountManager.getConfig(appId)
        // Each refresh gets its own trace id and chain, so concurrent refreshes are traced
        // separately.
        val chain = ChainManager.createChain(traceId, appId, "0")
        val startTime = System.currentTimeMillis()
        val refreshCallback = object : AcCallback<AcApiResponse<AcAccountToken>> {
            override fun call(response: AcApiResponse<AcAccountToken>) {
                val endTime = System.currentTimeMillis()
                val chainMap =
                    mutableMapOf<String, Any?>(
                        "bizAppId" to appId,
                        "bizAppKey" to config.appKey,
                        "threadId" to Thread.currentThread().id,
                        "code" to response.code
                    )
                if (response.msg != null)
                    chainMap["message"] = response.msg
                // The end entry holds the response code, the optional message and presence flags
                // for the token fields; the chain is then removed and flagged when the refresh
                // failed.
                chain.add(
                    chainMap,
                    endTime,
                    System.currentTimeMillis(),
                    TAG_REFRESH_RESPONSE,
                    "end",
                    null,
                    (response.data?.let {
                        mapOf<String, Any?>(
                            "at" to !it.accessToken.isNullOrEmpty(),
                            "dd" to !it.deviceId.isNullOrEmpty(),
                        )
                    } ?: emptyMap<String, Any?>()).toString(),
                    response.isSuccess()
                )
                ChainManager.removeChain(traceId, !response.isSuccess())
                callback.call(response)
            }
        }
        val appKey = config.appKey
        chain.add(
            mutableMapOf<String, Any?>(
                "bizAppId" to appId,
                "bizAppKey" to appKey,
                "threadId" to Thread.currentThread().id
            ),
            startTime,
            System.currentTimeMillis(),
            TAG_REFRESH,
            "start",
            null,
            null
        )
        val requestBlock = { innerCallback: AcCallback<Any> ->
            refreshApi.lastRefreshToken(
                config.appId,
                appKey,
                traceId,
                isRefreshOldToken
            ) { response ->
                AcLogUtil.i(
                    TAG,
                    "refreshToken response ${response.code}, appId: $appId, traceId: $traceId"
                )
                innerCallback.call(convertAuthResponse(response))
            }
        }
        // Runs under the fixed REQUEST_REFRESH_TOKEN event, with no Activity suffix, unlike login.
        asyncManager.executeAsync(
            REQUEST_REFRESH_TOKEN,
            traceId,
            refreshCallback,
            requestBlock
        )
    }

    /**
     * On success the data is assumed non-null and a null id becomes ""; a failure keeps its code
     * and message and has no data.
     */
    fun convertAuthResponse(response: AcApiResponse<AuthResponse>): AcApiResponse<AcAccountToken> {
        return if (response.isSuccess()) {
            AcApiResponse(response.code, data = AcAccountToken(
                response.data!!.accessToken,
                response.data!!.deviceId,
                response.data!!.id ?: "",
                response.data!!.brand,
                response.data!!.country,
                response.data!!.idc
            ))
        } else {
            AcApiResponse(response.code, response.msg)
        }
    }

    private companion object {
        const val TAG = "AcInnerAccountClient"
        const val TAG_LOGIN = "AcInnerAccountClient_login"
        const val TAG_LOGIN_AC = "AcInnerAccountClient_login_response"
        const val TAG_REFRESH = "AcInnerAccountClient_refreshToken"
        const val TAG_REFRESH_RESPONSE = "AcInnerAccountClient_refreshToken_response"
        const val REQUEST_ACCOUNT_INFO = "REQUEST_ACCOUNT_INFO"
        /**
         * Base name only; login appends "1" or "0" depending on whether its context is an
         * Activity.
         */
        const val REQUEST_AUTH_SIGN_IN_ = "REQUEST_AUTH_SIGN_IN_"
        const val REQUEST_REFRESH_TOKEN = "REQUEST_REFRESH_TOKEN"
    }
}
