package com.oplus.modularkit.request.netrequest.uc

import androidx.annotation.Keep

/**
 * 账号服务端接口的统一返回：code 为 SUCCESS 时 data 为业务数据
 */
@Keep
class CoreResponse<T>(val code: Int, val message: String?, val data: T?) {
    companion object {
        const val SUCCESS = 200
    }
}
