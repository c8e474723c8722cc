/*
 * Account client contract. Six methods answer through an AcCallback carrying an AcApiResponse,
 * while getAccountToken, getId, isTokenExist and switchEnv return their result directly.
 */
package com.platform.usercenter.account.ams.clients

import android.content.Context
import androidx.annotation.Keep
import com.platform.usercenter.account.ams.apis.AcCallback
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken
import com.platform.usercenter.account.ams.apis.beans.AcApiResponse
import com.platform.usercenter.account.ams.ipc.AcAccountInfo

/**
 * 账号客户端，由 AcAccountManager.getClient 按 appId 提供
 */
@Keep
interface IAcAccountClient {
    fun getAccountInfo(callback: AcCallback<AcApiResponse<AcAccountInfo>>)

    /**
     * Returns its result directly, unlike getAccountTokenAsync, which has the same result type but
     * answers through a callback.
     */
    fun getAccountToken(): AcApiResponse<AcAccountToken>

    fun getId(): AcApiResponse<String>

    fun isTokenExist(): Boolean

    fun login(context: Context, isShowPage: Boolean, callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun getH5Token(callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun getSdkToken(callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun switchEnv(envType: Int, overseaOp: Boolean?): Boolean

    fun getAccountTokenAsync(callback: AcCallback<AcApiResponse<AcAccountToken>>)

    fun refreshToken(callback: AcCallback<AcApiResponse<AcAccountToken>>)
}
