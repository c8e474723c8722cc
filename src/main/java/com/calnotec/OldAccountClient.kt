/*
 * Implements the account client on the AccountAgent SDK through the single instance returned by
 * getInstance. Each asynchronous operation wraps its work in a lambda and hands it to the shared
 * requestClient with a request name, a fresh trace id and the caller's callback. The lambda checks
 * state and calls the SDK, whose answer returns through AccountInfoLambda or TokenResultCallback.
 * login and refreshToken first swap the SDK config for one carrying a ShowPageExtension, saving
 * the previous config in sdkConfig so TokenResultCallback can re-install it. getAccountToken turns
 * the async token call into a blocking one.
 */
package com.calnotec

import android.content.Context
import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.AccountAgentClient
import com.heytap.usercenter.accountsdk.AccountSDKConfig
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * 旧账号库的实现
 */
class OldAccountClient private constructor() : AcOldAccountClient() {
    /**
     * Shared by every request method; its timeout also bounds the blocking wait in
     * getAccountToken.
     */
    private val requestClient: RequestCallback = RequestCallback(
        "AcOldAccountClient", ""
    )
    /**
     * The config the SDK had before initSdk replaced it. It is null until the first login or
     * refresh, and in that case TokenResultCallback skips the restore.
     */
    internal var sdkConfig: AccountSDKConfig? = null
    override fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>) {
        // On the main thread the work moves to the pool and is started there by
        // getAccountInfoInBackground, which makes the same executeAsync call. Off the main thread
        // it starts directly, and both paths make a new trace id.
        if (TaskRunner.dispatcher.isMainThread()) {
            AcLogUtil.i("AcOldAccountClient", "run getAccountInfo on new thread")
            TaskRunner.dispatcher.runOnPool { getAccountInfoInBackground(this, callback) }
        } else {
            val traceId = TraceUtil.generateTraceId()
            requestClient.executeAsync("REQUEST_GET_USER_INFO", traceId, callback, AccountInfoLambda(traceId))
        }
    }

    /**
     * 获取AccessToken
     *
     * @return 成功 则data为AcAccountToken
     */
    override fun getAccountToken(): AcApiResponse<AcAccountToken> {
        // On the main thread no wait is attempted and GET_TOKEN_IN_MAIN_ERROR is returned.
        return if (TaskRunner.dispatcher.isMainThread()) {
            AcLogUtil.e("AcOldAccountClient", "getAccountToken error: main thread")
            AcApiResponse(ResponseEnum.GET_TOKEN_IN_MAIN_ERROR.code, ResponseEnum.GET_TOKEN_IN_MAIN_ERROR.remark, null)
        } else {
            // 非主线程调用通过计数器实现同步
            val timeout = requestClient.getTimeoutMillis()
            // The single-count latch and the result holder are both given to LatchResultSink,
            // which serves as the callback of the async token request.
            val countDownLatch = CountDownLatch(1)
            val data = Ref.ObjectRef<AcApiResponse<AcAccountToken>>()
            try {
                getAccountTokenAsync(LatchResultSink(data, countDownLatch)::onResult)
                // A timeout of 0 waits with no limit. Otherwise, e.g. with 3000, the wait lasts at
                // most 3000 ms and the method continues even if no result arrived.
                if (timeout == 0L) {
                    countDownLatch.await()
                } else {
                    countDownLatch.await(timeout, TimeUnit.MILLISECONDS)
                }
            } catch (e: Exception) {
                AcLogUtil.e("AcThreadPoolUtils", "runInBlock error: " + e.message)
            }
            // The holder stays empty after a timeout, an exception or no stored result. An
            // ERROR_UNKNOWN_INNER_ERROR response is put in its place, so the method never returns
            // null.
            if (data.element == null) {
                AcLogUtil.e("AcOldAccountClient", "getAccountToken error, data is null")
                data.element = AcApiResponse(
                    ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.code, ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.remark
                )
            }
            data.element!!
        }
    }

    /**
     * 异步获取AccessToken
     *
     * @param callback 回调
     */
    override fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        val traceId = TraceUtil.generateTraceId()
        // When not signed in, the request answers ERROR_NOT_AUTH with no SDK call. Otherwise the
        // current sign-in account is read, and TokenResultCallback turns it into a token response;
        // initSdk is not called here.
        requestClient.executeAsync("REQUEST_GET_ACCOUNT", traceId, callback) { innerCallback: AcCallback<Any?> ->
            val isLogin = AccountAgent.isLogin(AcAccountManager.getApplicationContext(), "")
            AcLogUtil.i("AcOldAccountClient", "getAccountTokenAsync, isLogin? $isLogin，traceId: $traceId")
            if (!isLogin) {
                innerCallback.call(
                    AcApiResponse(
                        ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark, null
                    )
                )
                return@executeAsync
            }
            AccountAgent.getSignInAccount(
                AcAccountManager.getApplicationContext(), "", createCallback(this, traceId, "REQUEST_GET_ACCOUNT", innerCallback)
            )
        }
    }

    /**
     * 获取Id 有可能为空
     *
     * @return data为用户的Id, 或者不成功的提示
     */
    override fun getId(): AcApiResponse<String> {
        // Synchronous and without a thread check. No account entity gives ERROR_NOT_AUTH, and an
        // account with a null ssoid gives REMOTE_DATA_NULL with the message Id is null; otherwise
        // the ssoid is the data.
        val account = AccountAgent.getAccountEntity(AcAccountManager.getApplicationContext(), "")
        return if (account == null) {
            AcLogUtil.e("AcOldAccountClient", "getId failed! User didn't login")
            AcApiResponse(ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark)
        } else {
            val ssoid = account.ssoid
            if (ssoid == null) {
                AcLogUtil.e("AcOldAccountClient", "getId failed! id is null")
                AcApiResponse(ResponseEnum.REMOTE_DATA_NULL.code, "Id is null")
            } else {
                AcLogUtil.i("AcOldAccountClient", "getId success")
                AcApiResponse(ResponseEnum.SUCCESS.code, data = ssoid)
            }
        }
    }

    /**
     * 判断是否有AcessToken
     *
     * @return 有的话, 则true 否则false
     */
    override fun isTokenExist(): Boolean {
        // Reports only the SDK's login state; no token is read.
        return AccountAgent.isLogin(AcAccountManager.getApplicationContext(), "")
    }

    /**
     * 直接调用登录界面 不管是否已有AccessToken
     *
     * @param context   context
     * @param isShowPage false: 静默登录 true: 如果有必要则展示登录界面
     * @param callback  异步返回登录结果
     */
    override fun login(
        context: Context, isShowPage: Boolean, callback: AcCallback<AcApiResponse<AcAccountToken>>
    ) {
        val traceId = TraceUtil.generateTraceId()
        // Login state is not checked first. initSdk must run before reqSignInAccount so the
        // sign-in request sees a ShowPageExtension carrying the caller's isShowPage.
        requestClient.executeAsync(
            "REQUEST_AUTH_SIGN_IN",
            traceId,
            callback
        ) { innerCallback: AcCallback<Any?> ->
            initSdk(this, isShowPage)
            AccountAgent.reqSignInAccount(
                context,
                "",
                createCallback(this, traceId, "REQUEST_AUTH_SIGN_IN", innerCallback)
            )
        }
    }

    /**
     * 用最新的用户信息刷新AccessToken
     *
     * @param callback 异步返回刷新结果
     */
    override fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>) {
        val traceId = TraceUtil.generateTraceId()
        requestClient.executeAsync(
            "REQUEST_REFRESH_TOKEN",
            traceId,
            callback
        ) { innerCallback: AcCallback<Any?> ->
            val context = AcAccountManager.getApplicationContext()
            // Checked before login state: in the background the request is refused with
            // ERROR_JUMP_IN_BACKGROUND even when signed in.
            if (!ForegroundMonitor.getInstance().isForeground) {
                AcLogUtil.e("AcOldAccountClient", "refreshToken failed, app is in background，traceId: $traceId")
                innerCallback.call(
                    AcApiResponse<Any>(
                        ResponseEnum.ERROR_JUMP_IN_BACKGROUND.code,
                        "Can't refresh token in background"
                    )
                )
                return@executeAsync
            }
            val isLogin = AccountAgent.isLogin(context, "")
            AcLogUtil.i("AcOldAccountClient", "refreshToken, isLogin? $isLogin，traceId: $traceId")
            if (!isLogin) {
                innerCallback.call(
                    AcApiResponse<Any>(
                        ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark
                    )
                )
                return@executeAsync
            }
            // Passes false as the show-page flag for this sign-in request, and TokenResultCallback
            // restores the saved config when it finishes.
            initSdk(this, false)
            AccountAgent.reqSignInAccount(
                context,
                "",
                createCallback(this, traceId, "REQUEST_REFRESH_TOKEN", innerCallback)
            )
        }
    }

    override fun switchEnv(env: Int, isOverseas: Boolean?): Boolean {
        // Returns true after the base call, whatever the base class did.
        super.switchEnv(env, isOverseas)
        return true
    }

    /**
     * Holds the single instance, created when getInstance first accesses InstanceHolder.
     */
    private object InstanceHolder {
        val oldClient = OldAccountClient()
    }

    companion object {
        fun getInstance(): AcOldAccountClient {
            return InstanceHolder.oldClient
        }

        private fun createCallback(
            client: OldAccountClient,
            traceId: String,
            requestName: String,
            callback: AcCallback<Any?>
        ): AccountNameTask.onReqAccountCallback {
            // requestName is used only in TokenResultCallback's log lines.
            return TokenResultCallback(requestName, traceId, client, callback)
        }

        private fun initSdk(client: OldAccountClient, isShowPage: Boolean) {
            // The current config is saved before it is replaced. The new config is built from it
            // with the ShowPageExtension added.
            client.sdkConfig = AccountAgentClient.get().config
            AccountAgentClient.get().init(
                AccountAgentClient.get().config.newBuilder().extension(ShowPageExtension(isShowPage)).create()
            )
        }

        private fun getAccountInfoInBackground(
            client: OldAccountClient, callback: AcCallback<AcApiResponse<AcAccountInfo>>
        ) {
            // Same request as the off-main-thread branch of getAccountInfo, with the trace id made
            // on the pool thread.
            val traceId = TraceUtil.generateTraceId()
            client.requestClient.executeAsync("REQUEST_GET_USER_INFO", traceId, callback, AccountInfoLambda(traceId))
        }
    }
}
