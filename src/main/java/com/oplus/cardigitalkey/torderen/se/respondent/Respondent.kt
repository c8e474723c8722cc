/*
 * Defines one suspend step: send an APDU through a transmitter and return a response that the
 * implementation may have transformed or checked.
 */
package com.oplus.cardigitalkey.torderen.se.respondent

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.transmitter.Transmitter

/**
 * 请求审查者，可以审查请求的apdu指令，也可以审查返回的响应，用于向外卡发送请求可以对外卡返回的响应进行检查（比如是否加密处理等）
 */
interface Respondent {
    suspend fun respond(transmitter: Transmitter, apdu: Apdu): ApduResponse
}
