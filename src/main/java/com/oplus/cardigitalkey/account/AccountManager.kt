/*
 * Lazily obtains and caches the signed-in account's token and profile for the rest of the app,
 * fetching them through the account SDK's callback API only when a cache is empty. Each public
 * getter reads an AtomicReference and, on a miss, blocks the caller with runBlocking on a private
 * single-thread dispatcher while initSdk runs and suspend wrappers turn SDK callbacks into resumed
 * coroutines. A token lookup runs a fetch, a refresh on code 4041, an interactive login on the
 * listed codes, then a final fetch. The SDK is set up once, only after the user statement is
 * accepted, and its logout callback clears both caches so the next getter fetches again.
 */
package com.oplus.cardigitalkey.account

import com.jalrovik.utils.AppUtil
import com.heytap.msp.sdk.SdkAgent
import com.oplus.cardigitalkey.dkf.activity.StatementHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.Logger2
import com.platform.usercenter.account.ams.AcAccountConfig
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.ILogoutCallback
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.clients.IAcAccountClient
import com.platform.usercenter.account.ams.ipc.AcAccountInfo

import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking

class AccountManager private constructor() : ILogoutCallback {
    /**
     * Flipped once inside initSdk's synchronized block; the same object also serves as that
     * block's lock.
     */
    private val initialized = AtomicBoolean(false)

    /**
     * Shared by token and deviceId; null means not yet loaded, last load failed, or cleared by
     * onLogout.
     */
    private val tokenRef = AtomicReference<AcAccountToken?>()
    private val infoRef = AtomicReference<AcAccountInfo?>()

    /**
     * The getters' runBlocking coroutines run on this one thread while the calling thread blocks
     * until each coroutine finishes.
     */
    private val dispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    private val appId: String
        get() {
            // Read on every access, so changing the debug flag affects later getClient calls but
            // not the config already handed to AcAccountManager.init.
            return if (TestDigitalKeyApiManager.getInstance().isDebug) {
                "YOUR_DEBUG_APP_ID"
            } else {
                "YOUR_APP_ID"
            }
        }

    private val appKey: String
        get() {
            return if (TestDigitalKeyApiManager.getInstance().isDebug) {
                "YOUR_DEBUG_APP_KEY"
            } else {
                "YOUR_APP_KEY"
            }
        }

    val token: String?
        get() {
            Logger2.debug(TAG, "getToken")

            // A cached token returns at once; on null this blocks for the SDK round trip, and a
            // null result (statement not accepted, failed chain or exception) leaves the cache
            // empty so the next call tries again.
            val token = tokenRef.updateAndGet { token ->
                token ?: runBlocking(dispatcher) {
                    try {
                        if (!initSdk()) {
                            return@runBlocking null
                        }

                        val client = AcAccountManager.getClient(appId)
                        return@runBlocking getAccountToken(client)
                    } catch (e: Exception) {
                        return@runBlocking null
                    }
                }
            }

            // A token without ssoid only causes this log line; its accessToken is still returned.
            if (token?.ssoid == null) {
                TestDigitalKeyApiManager.getInstance().log(TAG, "Not logged in, debug = ${TestDigitalKeyApiManager.getInstance().isDebug}")
            }

            Logger2.debug(TAG, "login is ${token?.ssoid != null}")

            return token?.accessToken
        }

    val deviceId: String?
        get() {
            Logger2.debug(TAG, "getDeviceId")

            // Same load path and cache as token, so whichever of the two getters runs first fills
            // tokenRef for the other.
            val token = tokenRef.updateAndGet { token ->
                token ?: runBlocking(dispatcher) {
                    try {
                        if (!initSdk()) {
                            return@runBlocking null
                        }

                        val client = AcAccountManager.getClient(appId)
                        return@runBlocking getAccountToken(client)
                    } catch (e: Exception) {
                        return@runBlocking null
                    }
                }
            }

            if (token?.ssoid == null) {
                TestDigitalKeyApiManager.getInstance().log(TAG, "Not logged in, debug = ${TestDigitalKeyApiManager.getInstance().isDebug}")
            }

            Logger2.debug(TAG, "login is ${token?.ssoid != null}")

            return token?.deviceId
        }

    val userId: String?
        get() {
            // Caches the account-info response data; a response with null data leaves infoRef
            // empty and the next call asks again.
            val info = infoRef.updateAndGet { info ->
                info ?: runBlocking(dispatcher) {
                    try {
                        if (!initSdk()) {
                            return@runBlocking null
                        }

                        val client = AcAccountManager.getClient(appId)
                        return@runBlocking fetchAccountInfo(client).data
                    } catch (e: Exception) {
                        return@runBlocking null
                    }
                }
            }

            if (info?.ssoid == null) {
                TestDigitalKeyApiManager.getInstance().log(TAG, "Not logged in, debug = ${TestDigitalKeyApiManager.getInstance().isDebug}")
            }

            Logger2.debug(TAG, "login is ${info?.ssoid != null}")

            val ssoid = info?.ssoid
            // When the profile has no ssoid, the value comes from the token path instead of the
            // cached profile.
            if (ssoid != null) {
                Logger2.debug(TAG, "getUserId ${ssoid.toLong()}")
            } else {
                return getSsoid()
            }

            return ssoid
        }

    private fun getSsoid(): String? {
        // Runs the full token sequence without reading or writing tokenRef, so each call goes to
        // the SDK again.
        val token = runBlocking(dispatcher) {
            try {
                if (!initSdk()) {
                    return@runBlocking null
                }

                val client = AcAccountManager.getClient(appId)
                return@runBlocking getAccountToken(client)
            } catch (e: Exception) {
                return@runBlocking null
            }
        }

        return token?.ssoid
    }

    /**
     * Returns false without touching the SDK until the statement is accepted; after that it
     * returns true on every call, including calls that find setup already done by another thread.
     */
    fun initSdk(): Boolean {
        val context = AppUtil.getAppContext()
        if (!StatementHelper.isAgreeUserStatement(context)) {
            Logger2.warn(TAG, "Not agree user statement")
            return false
        }

        Logger2.info(TAG, "initSdk ${initialized.get()}")

        // compareAndSet lets only the first caller that has accepted the statement run the SDK
        // setup; later callers wait for it to finish and return true without setting it up again.
        synchronized(initialized) {
            if (initialized.compareAndSet(false, true)) {
                SdkAgent.init(AppUtil.getAppContext()) { response ->
                    Logger2.debug(TAG, "SdkAgent init  ${response.code} ${response.message}")
                }

                val config = AcAccountConfig.Builder()
                    .setAppId(appId)
                    .setAppKey(appKey)
                    .create()

                AcAccountManager.init(AppUtil.getAppContext(), config)
                // Registering this instance is what lets onLogout clear the caches.
                AcAccountManager.registerLogoutCallback(this)
            }
        }

        return true
    }

    /**
     * Both caches go to null, so the next token, deviceId or userId call reloads from the SDK.
     */
    override fun onLogout() {
        Logger2.debug(TAG, "onLogout")
        tokenRef.set(null)
        infoRef.set(null)
    }

    /**
     * The one response code that sends getAccountToken to a token refresh.
     */
    private fun isLoginRequired(code: Int): Boolean {
        return code == 4041
    }

    /**
     * Codes for which getAccountToken falls through to an interactive login.
     */
    private fun isIgnorableErrorCode(code: Int): Boolean {
        return code in arrayOf(
            4042,
            4043,
            -202,
            -4001
        )
    }

    /**
     * Example: the first fetch returns 4041, so a refresh runs; if that returns 4043, login runs;
     * if the login response is a success, a new fetch supplies the returned data, otherwise the
     * result is null. Any exception is logged and also yields null.
     */
    private suspend fun getAccountToken(
        client: IAcAccountClient
    ): AcAccountToken? {
        try {
            if (TestDigitalKeyApiManager.getInstance().isDebug) {
                // Only in debug mode; the arguments are passed to the SDK as they stand.
                client.switchEnv(1, false)
            }

            var accountToken = fetchAccountTokenAsync(client)
            if (isLoginRequired(accountToken.code)) {
                accountToken = refreshTokenSuspend(client)
            }

            if (isIgnorableErrorCode(accountToken.code)) {
                accountToken = loginInteractive(client)
            }

            // Only the latest response of the chain is checked; a first fetch that succeeds passes
            // straight through here.
            if (!accountToken.isSuccess()) {
                return null
            }

            // The returned token always comes from a fresh fetch, whichever path led here; this
            // response's code is not checked and its data is returned as is.
            accountToken = fetchAccountTokenAsync(client)

            return accountToken.data
        } catch (e: Exception) {
            Logger2.error(TAG, "error", e)
            return null
        }
    }

    private suspend fun loginInteractive(
        client: IAcAccountClient
    ): AcApiResponse<AcAccountToken?> {
        // Suspends until the SDK invokes the callback; if it never does, this coroutine and the
        // thread blocked in runBlocking wait indefinitely.
        return suspendCoroutine { continuation: Continuation<AcApiResponse<AcAccountToken?>> ->
            val context = AppUtil.getAppContext()
            client.login(context, false, LoginCallback(continuation))
        }
    }

    /**
     * Used only by userId; the caller reads .data without checking the response code.
     */
    private suspend fun fetchAccountInfo(
        client: IAcAccountClient
    ): AcApiResponse<AcAccountInfo?> {
        return suspendCoroutine { continuation: Continuation<AcApiResponse<AcAccountInfo?>> ->
            client.getAccountInfo(AccountInfoCallback(continuation))
        }
    }

    private suspend fun fetchAccountTokenAsync(client: IAcAccountClient): AcApiResponse<AcAccountToken?> {
        return suspendCoroutine { continuation ->
            client.getAccountTokenAsync(AccountTokenCallback(continuation))
        }
    }

    private suspend fun refreshTokenSuspend(client: IAcAccountClient): AcApiResponse<AcAccountToken?> {
        return suspendCoroutine { continuation ->
            client.refreshToken(RefreshTokenCallback(continuation))
        }
    }

    /**
     * Does not call initSdk, so it relies on setup done earlier; passes true where
     * loginInteractive passes false, and resolves to the login response's ssoid or null without
     * touching either cache.
     */
    suspend fun loginSilently(): String? {
        return suspendCoroutine { continuation ->
            val client = AcAccountManager.getClient(appId)
            val context = AppUtil.getAppContext()
            client.login(context, true, SsoidLoginCallback(continuation))
        }
    }

    /**
     * Each callback class resumes its continuation exactly once per call; a second call on the
     * same instance would make resume throw IllegalStateException.
     */
    private class AccountTokenCallback(
        private val continuation: Continuation<AcApiResponse<AcAccountToken?>>
    ) : AcCallback<AcApiResponse<AcAccountToken?>> {
        override fun call(response: AcApiResponse<AcAccountToken?>) {
            Logger2.debug(TAG, "getAccountToken: ${response.code} ${response.msg}")
            continuation.resume(response)
        }
    }

    private class LoginCallback(
        private val continuation: Continuation<AcApiResponse<AcAccountToken?>>
    ) : AcCallback<AcApiResponse<AcAccountToken?>> {
        override fun call(response: AcApiResponse<AcAccountToken?>) {
            Logger2.debug(TAG, "login: ${response.code} ${response.msg}")
            continuation.resume(response)
        }
    }

    /**
     * Unlike the other callbacks, this one unwraps the response to its ssoid, discarding the code
     * and the rest of the token.
     */
    private class SsoidLoginCallback(
        private val continuation: Continuation<String?>
    ) : AcCallback<AcApiResponse<AcAccountToken?>> {
        override fun call(response: AcApiResponse<AcAccountToken?>) {
            Logger2.debug(TAG, "login: ${response.code} ${response.msg}")
            continuation.resume(response.data?.ssoid)
        }
    }

    private class RefreshTokenCallback(
        private val continuation: Continuation<AcApiResponse<AcAccountToken?>>
    ) : AcCallback<AcApiResponse<AcAccountToken?>> {
        override fun call(response: AcApiResponse<AcAccountToken?>) {
            Logger2.debug(TAG, "refreshToken: ${response.code} ${response.msg}")
            continuation.resume(response)
        }
    }

    private class AccountInfoCallback(
        private val continuation: Continuation<AcApiResponse<AcAccountInfo?>>
    ) : AcCallback<AcApiResponse<AcAccountInfo?>> {
        override fun call(response: AcApiResponse<AcAccountInfo?>) {
            Logger2.debug(TAG, "getAccountInfoSuspendCoroutine: ${response.code} ${response.msg}")
            continuation.resume(response)
        }
    }

    companion object {
        private const val TAG = "AccountManager"

        /**
         * Created lazily on first getInstance and kept for the process lifetime.
         */
        private var instance: AccountManager? = null

        /**
         * The class-level lock makes concurrent first calls share a single instance.
         */
        @Synchronized
        fun getInstance(): AccountManager {
            if (instance == null) {
                instance = AccountManager()
            }
            return instance!!
        }
    }
}
