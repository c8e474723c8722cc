package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep
import com.platform.usercenter.account.ams.ipc.ResponseEnum

/**
 * 约定的接口返回格式 code为ResponseEnum.SUCCESS代表成功 其他均为失败 data一般包含业务相关字段
 */
@Keep
data class AcApiResponse<T>(val code: Int, val msg: String? = null, val data: T? = null) {

    /**
     * msg and data default to null, so a success may carry no data.
     */
    fun isSuccess() = code == ResponseEnum.SUCCESS.code
}
