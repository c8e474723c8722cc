package com.calnotec

import com.platform.usercenter.account.ams.ipc.ResponseEnum

/**
 * 旧账号库 / 账号中心返回码 -> ResponseEnum 的 code，未列出的原样返回
 */
object ErrorCodeMapper {
    /** legacy library result codes (SignInAccount.resultCode) */
    private const val OLD_SUCCESS = 1000
    private const val OLD_NOT_LOGIN = 3040
    private const val OLD_TOKEN_EXPIRED = 3041
    private const val OLD_SERVICE_ERROR = 3042

    /** the code that leads callers to refresh the token */
    private const val TOKEN_EXPIRED = 4041

    fun map(code: Int): Int = when (code) {
        OLD_SUCCESS -> ResponseEnum.SUCCESS.code
        OLD_NOT_LOGIN -> ResponseEnum.ERROR_NOT_AUTH.code
        OLD_TOKEN_EXPIRED -> TOKEN_EXPIRED
        OLD_SERVICE_ERROR -> ResponseEnum.REMOTE_SERVICE_DEAD.code
        else -> code
    }

    fun mapCode(code: Int): Int = map(code)
}
