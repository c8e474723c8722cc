/*
 * Generic result wrapper whose toJsonString serializes the whole object, data included, with a
 * fresh Gson on every call, and on any Throwable logs the error and returns an empty string.
 */
package com.platform.usercenter.account.ams.apis.beans

import androidx.annotation.Keep
import com.google.gson.Gson
import com.platform.usercenter.account.ams.ipc.ResponseEnum
import com.platform.usercenter.common.util.AcLogUtil

/**
 * 约定的接口返回格式 code为ResponseEnum.SUCCESS代表成功 其他均为失败 data一般包含业务相关字段
 */
@Keep
data class AcApiResponse<out T>(val code: Int, val msg: String? = null, val data: T? = null) {

    fun isSuccess() = code == ResponseEnum.SUCCESS.code

    fun toJsonString(): String = try {
        Gson().toJson(this)
    } catch (e: Throwable) {
        AcLogUtil.e("AcJsonUtils", "toJson error: ${e.message}")
        ""
    }
}
