/*
 * Sends the SDK's requests through three channels and turns each result into an AcApiResponse or a
 * plain value: a cache behind the app's own content provider, IPC to the account app, and Retrofit
 * HTTP calls. init must run first, because loadCache and saveAuthResponse need the shared
 * appContext and give null or false without it. Every cache call goes through withProvider, which
 * opens a provider client, hands it to a cache action and closes it afterwards. IPC replies are
 * parsed by parseIpcReply, and HTTP results pass from execute to onRetrofitResponse or
 * onRetrofitFailure, which answer the callback once.
 */
package com.platform.usercenter.common.util

import android.content.ContentProviderClient
import android.content.Context
import android.util.Base64
import androidx.annotation.Keep
import com.calnotec.ApkUtils
import com.calnotec.ClearCacheAction
import com.calnotec.LoadCacheAction
import com.calnotec.SaveCacheAction
import com.calnotec.TaskRunner
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.heytap.usercenter.accountsdk.UserCenterService
import com.oplus.modularkit.request.netrequest.uc.CoreResponse
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.net.AcNetworkManager
import json.JsonUtil
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Response

/**
 * SDK 请求的公共部分：本地缓存（经由 AcAccountSdkInitProvider）、跨进程请求账号中心、retrofit 请求
 */
@Keep
object AcRequestHelper {
    private const val TAG = "AcRequestHelper"

    /** IPC request types of the account app */
    const val REQUEST_LOGIN_STATUS = -1000
    const val REQUEST_AUTH = -1001
    const val REQUEST_PROFILE = -1002

    /**
     * Only init sets this, and only the first time, so later init calls with another context keep
     * the first application context.
     */
    var appContext: Context? = null
        private set

    @JvmStatic
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
        ApkUtils.init(context)
    }

    @JvmStatic
    fun init2(context: Context) {
        init(context)
        AcLogUtil.i(TAG, "init2 accountSDKVersion=1.0.4.1")
    }

    /**
     * The SDK's own provider, declared in the app's manifest under this authority.
     */
    fun getProviderAuthority(context: Context) = "${context.packageName}.AcAccountSdkInitProvider"

    /**
     * If acquiring the client throws, the error is logged and the action gets null, so each cache
     * action must handle a null client. The finally block closes the client whether the action
     * returns or throws, so an action must not keep the client.
     */
    private fun <R> withProvider(context: Context, action: (ContentProviderClient?) -> R): R {
        val client = try {
            context.contentResolver.acquireUnstableContentProviderClient(getProviderAuthority(context))
        } catch (e: Throwable) {
            AcLogUtil.e(TAG, "acquire provider error: $e")
            null
        }
        return try {
            action(client)
        } finally {
            client?.close()
        }
    }

    /**
     * Cache file fileName, key fileName + key, e.g. "AuthLocal" + appId; encrypted where the device
     * can, plain otherwise (SpManager.getSp).
     */
    fun <T> loadCache(fileName: String, key: String, clazz: Class<T>): T? {
        val context = appContext ?: return null
        return try {
            // The entry name is fileName followed by key, so fileName "AuthLocal" with key "123"
            // reads "AuthLocal123". Any throwable, including one thrown by the action, gives null.
            withProvider(context, LoadCacheAction(fileName, clazz, fileName + key, false))
        } catch (e: Throwable) {
            AcLogUtil.e(TAG, "load cache $fileName error: $e")
            null
        }
    }

    fun saveAuthResponse(authResponse: AuthResponse, appId: String): Boolean {
        val context = appContext ?: return false
        // res and msg are holders handed to SaveCacheAction. The method returns whatever res holds
        // afterwards, which is false if nothing set it, and a null msg is logged as an empty
        // string.
        val res = Ref.BooleanRef()
        val msg = Ref.ObjectRef<String>()
        try {
            withProvider(
                context,
                SaveCacheAction(res, "AuthLocal", msg, "AuthLocal$appId", JsonUtil.toJson(authResponse), false)
            )
        } catch (e: Throwable) {
            msg.element = "write AuthLocal error: $e"
        }
        AcLogUtil.i(TAG, msg.element ?: "")
        return res.element
    }

    fun clearCache(context: Context, fileName: String, key: String?): Boolean = try {
        // A null key gives a null entry name instead of fileName + key. Because this method takes
        // its context directly, it works before init.
        withProvider(context, ClearCacheAction(fileName, key?.let { fileName + it }, false))
    } catch (e: Throwable) {
        AcLogUtil.e(TAG, "clear cache $fileName error: $e")
        false
    }

    /**
     * Reads the user id (the "sub" claim) from the id token's payload into authResponse.id.
     */
    fun parseIdToken(authResponse: AuthResponse): Boolean = try {
        // A token "h.p.s" splits into three parts, and part 1 is the payload. A token without a
        // dot throws at parts[1], and the method returns false.
        val parts = authResponse.idToken.split(".")
        val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        val id = JsonParser.parseString(payload).asJsonObject.get("sub")?.asString
        // A missing or empty sub leaves authResponse.id as it was and returns false.
        if (!id.isNullOrEmpty()) {
            authResponse.id = id
        }
        !id.isNullOrEmpty()
    } catch (e: Throwable) {
        AcLogUtil.e(TAG, "parseIdToken error: $e")
        false
    }

    /**
     * Sends request to the account app and answers callback once, off the calling thread. A dead
     * or missing service gives REMOTE_SERVICE_DEAD, a reply without data REMOTE_DATA_NULL.
     */
    fun <T> requestIpc(
        context: Context?,
        request: IpcRequest,
        clazz: Class<T>,
        traceId: String,
        needForeground: Boolean,
        callback: (AcApiResponse<T>) -> Unit
    ) {
        TaskRunner.dispatcher.runOnPool {
            AcLogUtil.i(TAG, "requestIpc ${request.requestType}, foreground: $needForeground, traceId: $traceId")
            // The callback runs on the pool thread, not on the caller's thread.
            callback(requestIpcSync(context, request, clazz))
        }
    }

    /**
     * Blocking form of requestIpc, on the calling thread.
     */
    fun <T> requestIpcSync(context: Context?, request: IpcRequest, clazz: Class<T>): AcApiResponse<T> = try {
        val reply = UserCenterService.transact(
            context ?: appContext, request.requestType, request.basicInfo, request.paramsJson
        )
        parseIpcReply(reply, clazz)
    } catch (e: Throwable) {
        // Every throwable becomes REMOTE_SERVICE_DEAD, including a non-object reply that fails to
        // parse in parseIpcReply.
        AcLogUtil.e(TAG, "requestIpc ${request.requestType} error: $e, traceId: ${request.traceId}")
        AcApiResponse(ResponseEnum.REMOTE_SERVICE_DEAD.code, e.message ?: ResponseEnum.REMOTE_SERVICE_DEAD.remark)
    }

    private fun <T> parseIpcReply(reply: String?, clazz: Class<T>): AcApiResponse<T> {
        if (reply.isNullOrEmpty()) {
            return AcApiResponse(ResponseEnum.REMOTE_DATA_NULL.code, ResponseEnum.REMOTE_DATA_NULL.remark)
        }
        val json: JsonObject = JsonParser.parseString(reply).asJsonObject
        // A missing code falls back to REMOTE_DATA_NULL's code, but msg and data are still read,
        // and JSON null counts as absent. For example, {"code":0,"data":{…}} gives code 0, a null
        // msg and data deserialized into clazz.
        val code = json.get("code")?.asInt ?: ResponseEnum.REMOTE_DATA_NULL.code
        val msg = json.get("msg")?.takeIf { !it.isJsonNull }?.asString
        val data = json.get("data")?.takeIf { !it.isJsonNull }?.let { Gson().fromJson(it, clazz) }
        return AcApiResponse(code, msg, data)
    }

    fun <T> createService(baseUrl: String?, clazz: Class<T>): T {
        // A null baseUrl uses the manager's default URL. A null Retrofit throws
        // IllegalStateException, which this method does not catch.
        val url = baseUrl ?: AcNetworkManager.instance.getBaseUrl()
        val retrofit = AcNetworkManager.instance.getRetrofit(url, false)
            ?: throw IllegalStateException("retrofit is null, baseUrl: $url")
        return retrofit.create(clazz)
    }

    /**
     * Runs call on the calling thread and hands its outcome to callback once.
     */
    fun <T> execute(call: Call<CoreResponse<T>>, callback: (AcApiResponse<T>) -> Unit) {
        val response = try {
            call.execute()
        } catch (t: Throwable) {
            onRetrofitFailure(t, call, TAG, callback)
            // Returning here keeps the callback from being called a second time through
            // onRetrofitResponse.
            return
        }
        onRetrofitResponse(response, call, TAG, callback)
    }

    fun <T> onRetrofitResponse(response: Response<*>, call: Call<*>, tag: String?, callback: (AcApiResponse<T>) -> Unit) {
        val body = response.body() as CoreResponse<T>?
        AcLogUtil.i(tag ?: TAG, "response http ${response.code()}, code: ${body?.code}")
        // A non-2xx status or a missing body gives the HTTP status and its message. A body code
        // equal to CoreResponse.SUCCESS is turned into ResponseEnum.SUCCESS.code with the body's
        // message and data. Any other body code passes through without data: HTTP 200 with body
        // code 5 gives code 5.
        if (!response.isSuccessful || body == null) {
            callback(AcApiResponse(response.code(), response.message()))
        } else if (body.code == CoreResponse.SUCCESS) {
            callback(AcApiResponse(ResponseEnum.SUCCESS.code, body.message, body.data))
        } else {
            callback(AcApiResponse(body.code, body.message))
        }
    }

    fun <T> onRetrofitFailure(t: Throwable, call: Call<*>, tag: String?, callback: (AcApiResponse<T>) -> Unit) {
        AcLogUtil.e(tag ?: TAG, "request ${call.request().url} failure: $t")
        // A failed call reports the inner-error code together with the throwable's message.
        callback(AcApiResponse(ResponseEnum.ERROR_UNKNOWN_INNER_ERROR.code, t.message))
    }
}
