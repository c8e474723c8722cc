/*
 * Provides the account-migration calls. They request a service ticket from the server, save a
 * ticket, log in by ticket and fetch an encrypted guid through the account service. requestTicket
 * moves to a thread pool, checks its inputs in a fixed order, builds environment info from the
 * cached auth entry and the app's config, and hands off to requestServiceTicket. That method makes
 * an HTTP call against AcNetworkManager's base URL. The other three build an IpcRequest with a
 * request type code and basic-info JSON, pass it to AcRequestHelper.requestIpc and turn the reply
 * into a new AcApiResponse for the caller. init passes the context to ApkUtils and
 * AcRequestHelper.
 */
package com.platform.usercenter.movehome.ams.api

import android.content.Context
import android.text.TextUtils
import com.calnotec.AcEnvUtil
import com.calnotec.AcRequestCallback
import com.calnotec.ApkUtils
import com.calnotec.ThreadPools
import com.calnotec.TicketApi
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.bean.AcEncryptGuidResponse
import com.platform.usercenter.account.ams.bean.AcSaveTicketRequestBean
import com.platform.usercenter.account.ams.bean.AcSaveTicketResponse
import com.platform.usercenter.account.ams.bean.AcTicketLoginResponse
import com.platform.usercenter.account.ams.ipc.AuthResponse
import com.platform.usercenter.account.ams.ipc.IpcRequest
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.basic.annotation.Keep
import com.platform.usercenter.common.net.AcNetworkManager
import com.platform.usercenter.common.util.AcLogUtil
import com.platform.usercenter.common.util.AcRequestHelper
import com.platform.usercenter.movehome.ams.api.bean.AcGetTicketBean
import json.JsonUtil

@Keep
object AcAccountBackupManager {

    private const val TAG = "AcAccountBackupManager"

    /**
     * 初始化
     */
    @JvmStatic
    fun init(context: Context) {
        ApkUtils.init(context)
        AcRequestHelper.init(context)
    }

    @JvmStatic
    private fun requestServiceTicket(request: AcGetTicketBean.Request, callback: AcCallback<AcApiResponse<AcGetTicketBean.Response>>?) {
        // The service is created against whatever getBaseUrl() yields right now: a stored base
        // URL, or the environment URL.
        val call =
            AcRequestHelper.createService(AcNetworkManager.instance.getBaseUrl(), TicketApi::class.java)?.getServiceTicket(request)
        // On success with data, the server's code and message are replaced by ResponseEnum.SUCCESS
        // and the data is passed on. Otherwise the server's code and message are forwarded with
        // null data.
        call!!.enqueue(AcRequestCallback(null) { response: AcApiResponse<AcGetTicketBean.Response> ->
            if (response.isSuccess && response.data != null) {
                callback!!.call(AcApiResponse(ResponseEnum.SUCCESS.code, ResponseEnum.SUCCESS.remark, response.data))
            } else {
                callback!!.call(AcApiResponse(response.code, response.msg, null))
            }
        })
    }

    /**
     * 用户登录
     */
    @JvmStatic
    fun loginByTicket(callback: AcCallback<AcApiResponse<Any?>>?) {
        // With no callback there is nowhere to report to, so nothing is sent.
        if (callback == null) {
            AcLogUtil.i(TAG, "ticket and callback can't be null")
            return
        }
        val request = IpcRequest()
        // Each IPC call here uses its own type code: -1004 saves a ticket, -1005 logs in, -1006
        // fetches the guid.
        request.requestType = -1005
        request.basicInfo = JsonUtil.toJson(AcEnvUtil.instance.getBasicInfo())
        AcRequestHelper.requestIpc(
            null, request, AcTicketLoginResponse::class.java, "",
            false
        ) { baseResponse: AcApiResponse<Any?> ->
            AcLogUtil.i(
                TAG,
                "loginByTicket : code= " + baseResponse.code + " msg= " + baseResponse.msg
            )
            // Only the code and message reach the caller. Any reply data is dropped, even on
            // success.
            callback.call(
                AcApiResponse(
                    baseResponse.code,
                    baseResponse.msg,
                    null
                )
            )
        }
    }

    @JvmStatic
    fun requestEncryptGuid(callback: AcCallback<AcApiResponse<String?>>?) {
        if (callback == null) {
            AcLogUtil.i(TAG, "callback can't be null")
            return
        }
        val request = IpcRequest()
        request.requestType = -1006
        request.basicInfo = JsonUtil.toJson(AcEnvUtil.instance.getBasicInfo())
        AcRequestHelper.requestIpc(
            null,
            request,
            AcEncryptGuidResponse::class.java,
            "",
            false
        ) { baseResponse: AcApiResponse<Any?> ->
            AcLogUtil.i(
                TAG,
                "requestEncryptGuid: " + baseResponse.msg
            )
            // The data is cast to AcEncryptGuidResponse, the class handed to requestIpc, and only
            // its encryptGuid string goes to the caller.
            if (baseResponse.isSuccess && baseResponse.data != null) {
                callback.call(
                    AcApiResponse(
                        baseResponse.code,
                        baseResponse.msg,
                        (baseResponse.data as AcEncryptGuidResponse).encryptGuid
                    )
                )
            } else {
                callback.call(
                    AcApiResponse(
                        baseResponse.code,
                        baseResponse.msg,
                        null
                    )
                )
            }
        }
    }

    /**
     * @param context          上下文
     * @param guid             用于帐号迁移的 uuid
     * @param isPasswordVerified 密码是否验证通过
     * @param appId            开发者申请 SDK 的 appid
     */
    @JvmStatic
    fun requestTicket(
        context: Context?,
        guid: String?,
        extraInfo: String?,
        isPasswordVerified: Boolean,
        token: String?,
        appId: String?,
        callback: AcCallback<AcApiResponse<AcGetTicketBean.Response>>?,
    ) {
        // All the work, including the validation, runs on the dispatcher thread, so the callback
        // is invoked off the caller's thread.
        ThreadPools.dispatcher.value.execute(Runnable {
            // Checks run in this order: callback, context, guid, token, appId, password flag. Only
            // the first failure is reported. For example, an empty guid and an empty token
            // together yield BACKUP_GUID_IS_NULL.
            if (callback == null) {
                AcLogUtil.i(TAG, "callback can't be null")
                return@Runnable
            }
            if (context == null) {
                AcLogUtil.i(TAG, "context can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_CONTEXT_IS_NULL.code, ResponseEnum.BACKUP_CONTEXT_IS_NULL.remark, null))
                return@Runnable
            }
            if (TextUtils.isEmpty(guid)) {
                AcLogUtil.i(TAG, "guid can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_GUID_IS_NULL.code, ResponseEnum.BACKUP_GUID_IS_NULL.remark, null))
                return@Runnable
            }
            if (TextUtils.isEmpty(token)) {
                AcLogUtil.i(TAG, "token can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_TOKEN_IS_NULL.code, ResponseEnum.BACKUP_TOKEN_IS_NULL.remark, null))
                return@Runnable
            }
            if (TextUtils.isEmpty(appId)) {
                AcLogUtil.i(TAG, "appid can't be null")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_APPID_IS_NULL.code, ResponseEnum.BACKUP_APPID_IS_NULL.remark, null))
                return@Runnable
            }
            if (!isPasswordVerified) {
                AcLogUtil.i(TAG, "Password verify failed")
                callback.call(AcApiResponse(ResponseEnum.BACKUP_PASSWORD_VERIFY_FAIL.code, ResponseEnum.BACKUP_PASSWORD_VERIFY_FAIL.remark, null))
                return@Runnable
            }
            AcLogUtil.i(TAG, "isPasswordVerified : $isPasswordVerified appid: $appId")
            // This reads the same "AuthLocal" cache entry that AcNetworkManager.getBaseUrl(appId)
            // reads for its host.
            val authResponse: AuthResponse? = AcRequestHelper.loadCache("AuthLocal", appId!!, AuthResponse::class.java) as AuthResponse?
            var ssoid = ""
            if (authResponse?.getPkgSign() != null) {
                ssoid = authResponse.getPkgSign()
            }
            // AcAccountManager must hold a config for this appId, because the !! throws otherwise,
            // on the pool thread and with no callback. The app key is passed both into the
            // environment info and into the ticket request.
            val envInfo = AcEnvUtil.instance.getEnvInfo(context
                , appId, AcAccountManager.getConfig(appId)!!.getAppKey()
                , ssoid, extraInfo
            )
            requestServiceTicket(
                AcGetTicketBean.Request(
                    token, guid, envInfo, AcAccountManager.getConfig(appId)!!.getAppKey()
                ), callback
            )
        })
    }

    @JvmStatic
    fun saveTicket(ticket: String?, needSetLoginFlag: Boolean, callback: AcCallback<AcApiResponse<Any?>>?) {
        if (callback == null) {
            AcLogUtil.i(TAG, "callback can't be null")
            return
        }
        // The empty-ticket check happens only after the callback check, so a null callback with an
        // empty ticket is only logged.
        if (TextUtils.isEmpty(ticket)) {
            AcLogUtil.i(TAG, "ticket can't be empty")
            callback.call(AcApiResponse(ResponseEnum.BACKUP_TICKET_IS_NULL.code, ResponseEnum.BACKUP_TICKET_IS_NULL.remark, null))
            return
        }
        AcLogUtil.i(TAG, "$needSetLoginFlag")
        // The ticket and login flag are serialized into paramsJson. This is the only request in
        // this file that carries business parameters.
        val ipcBizParams = JsonUtil.toJson(
            AcSaveTicketRequestBean(ticket!!, needSetLoginFlag)
        )
        val request = IpcRequest()
        request.requestType = -1004
        request.basicInfo = JsonUtil.toJson(AcEnvUtil.instance.getBasicInfo())
        request.paramsJson = ipcBizParams
        AcRequestHelper.requestIpc(
            null,
            request,
            AcSaveTicketResponse::class.java,
            "",
            false
        ) { baseResponse: AcApiResponse<Any?> ->
            AcLogUtil.i(
                TAG,
                "loginByTicket : code= " + baseResponse.code + " msg= " + baseResponse.msg
            )
            // As with login, only the code and message are passed back, never the reply data.
            callback.call(AcApiResponse(baseResponse.code, baseResponse.msg, null))
        }
    }
}
