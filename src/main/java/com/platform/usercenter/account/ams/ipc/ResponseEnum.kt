/*
 * Fixed result codes, each with a short remark. 0 means success, the positive 404x codes cover
 * login state, and the negative codes cover IPC, backup and verification failures.
 */
package com.platform.usercenter.account.ams.ipc

import androidx.annotation.Keep

/**
 * SDK 返回码，AcApiResponse.code 取这里的 code
 */
@Keep
enum class ResponseEnum(val code: Int, val remark: String) {
    SUCCESS(0, "success"),
    ERROR_NOT_AUTH(4042, "not auth, please login"),
    NET_AUTH_EXPIRED(4043, "auth expired, please login"),
    ERROR_GUEST_MODE(4044, "guest mode"),
    ERROR_JUMP_IN_BACKGROUND(4045, "can't jump in background"),
    /**
     * AcRequestHelper returns this for an empty IPC reply and uses its code when a reply has no
     * "code" field.
     */
    REMOTE_DATA_NULL(-201, "remote data is null"),
    /**
     * Returned when the IPC transact or reply parsing throws; the exception's message replaces the
     * remark when it has one.
     */
    REMOTE_SERVICE_DEAD(-203, "remote service is dead"),
    GET_TOKEN_IN_MAIN_ERROR(-204, "can't get token in main thread"),
    /**
     * Also the code of every failed Retrofit call in AcRequestHelper.onRetrofitFailure.
     */
    ERROR_UNKNOWN_INNER_ERROR(-205, "unknown inner error"),
    ERROR_REQUEST_TIMEOUT(-206, "request timeout"),
    PARSE_ID_ERROR(-207, "parse id error"),
    OAUTH_STATE_CHANGE_ERROR(-208, "oauth state changed"),
    BACKUP_CONTEXT_IS_NULL(-301, "context is null"),
    BACKUP_GUID_IS_NULL(-302, "guid is null"),
    BACKUP_TOKEN_IS_NULL(-303, "token is null"),
    BACKUP_APPID_IS_NULL(-304, "appId is null"),
    BACKUP_TICKET_IS_NULL(-305, "ticket is null"),
    BACKUP_PASSWORD_VERIFY_FAIL(-306, "password verify failed"),
    VERIFY_RESULT_CODE_FAILED(-401, "verify failed"),
    COMPLETE_RESULT_CODE_FAILED(-402, "complete failed"),
    VERIFY_APP_VERSION_NOT_SUPPORT(-403, "verify app version not support")
}
