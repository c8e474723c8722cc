/*
 * Fetches the signed-in account's profile for the REQUEST_GET_USER_INFO request and reports it as
 * an AcApiResponse. OldAccountClient hands an instance to requestClient.executeAsync, which
 * invokes it with an inner callback. invoke checks login state, then asks
 * AccountAgent.getSignInAccount for the account and answers from the anonymous
 * onReqAccountCallback. Each branch of invoke and onReqFinish ends in a single innerCallback.call,
 * and the SDK configuration is never changed here.
 */
package com.calnotec

import com.heytap.usercenter.accountsdk.AccountAgent
import com.heytap.usercenter.accountsdk.http.AccountNameTask
import com.heytap.usercenter.accountsdk.model.SignInAccount
import com.platform.usercenter.account.ams.AcAccountManager
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

/**
 * Holds only the trace id, which goes into every log line so the start, loading, finish and
 * failure logs of one request can be matched.
 */
internal class AccountInfoLambda internal constructor(private val traceId: String) : (AcCallback<Any?>) -> Unit {
    override fun invoke(innerCallback: AcCallback<Any?>) {
        val isLogin = AccountAgent.isLogin(AcAccountManager.getApplicationContext(), "")
        AcLogUtil.i("AcOldAccountClient", "realGetAccountInfo, isLogin? $isLogin，traceId: $traceId")
        // Not signed in: answers ERROR_NOT_AUTH at once and makes no SDK request.
        if (!isLogin) {
            innerCallback.call(
                AcApiResponse<Any>(
                    ResponseEnum.ERROR_NOT_AUTH.code, ResponseEnum.ERROR_NOT_AUTH.remark
                )
            )
            return
        }
        AccountAgent.getSignInAccount(
            AcAccountManager.getApplicationContext(), "", object : AccountNameTask.onReqAccountCallback {
                override fun onReqFinish(o: Any?) {
                    val data = o as SignInAccount?
                    AcLogUtil.s("AcOldAccountClient", "request realGetAccountInfo finish, data: $data，traceId: $traceId")
                    AcLogUtil.i("AcOldAccountClient", "request realGetAccountInfo finish, data is null? " + (data == null) + "，traceId: " + traceId)
                    if (data == null) {
                        innerCallback.call(
                            AcApiResponse(
                                ResponseEnum.REMOTE_DATA_NULL.code, ResponseEnum.REMOTE_DATA_NULL.remark, null
                            )
                        )
                        return
                    }
                    // The SDK's result code is mapped through ErrorCodeMapper, but only the
                    // failure branch below reports it.
                    val resultCode = ErrorCodeMapper.map(data.resultCode.toInt())
                    val msg = if (data.resultMsg != null) data.resultMsg else ""
                    // Failure is judged by the returned account's isLogin flag, not by its result
                    // code. A result with isLogin false is reported with the mapped code and the
                    // message, which is an empty string when the SDK gives none.
                    if (!data.isLogin) {
                        // 请求失败
                        AcLogUtil.e("AcOldAccountClient", "request realGetAccountInfo fail, code: $resultCode, msg: $msg，traceId: $traceId")
                        innerCallback.call(AcApiResponse(resultCode, msg, null))
                        return
                    }
                    AcLogUtil.i("AcOldAccountClient", "realGetAccountInfo success，traceId: $traceId")
                    val userInfo = data.userInfo
                    // A missing userInfo, or any missing field among the four constructor
                    // arguments, becomes an empty string, while the optional fields set below stay
                    // null.
                    val nullTemp = ""
                    val info = AcAccountInfo(
                        userInfo?.avatarUrl ?: nullTemp,
                        userInfo?.userName ?: nullTemp,
                        userInfo?.accountName ?: nullTemp,
                        userInfo?.ssoid ?: nullTemp
                    )
                    info.sex = userInfo?.gender
                    info.classifyByAge = userInfo?.classifyByAge
                    info.status = userInfo?.status
                    info.maskedMobile = userInfo?.boundPhone
                    info.maskedEmail = userInfo?.boundEmail
                    info.country = userInfo?.country
                    // Inverts the SDK flag: userNameNeedModify = true gives nameHasModified =
                    // false, and with no userInfo it is false too.
                    info.nameHasModified = if (userInfo != null) !userInfo.userNameNeedModify else false
                    info.registerTime = userInfo?.registerTime
                    innerCallback.call(AcApiResponse(ResponseEnum.SUCCESS.code, ResponseEnum.SUCCESS.remark, info))
                }

                override fun onReqLoading() {
                    AcLogUtil.i("AcOldAccountClient", "realGetAccountInfo loading..traceId: $traceId")
                }

                override fun onReqStart() {
                    AcLogUtil.i("AcOldAccountClient", "realGetAccountInfo start..traceId: $traceId")
                }
            })
    }
}
