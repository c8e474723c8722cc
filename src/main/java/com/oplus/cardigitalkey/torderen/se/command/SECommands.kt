/*
 * Sends APDUs through a transmitter kept in the coroutine context. executeCommands opens an
 * executor from SEServiceManager, runs the block in it and closes it through use, even when the
 * block throws. withTransmitter wraps the context's current transmitter in a RespondentTransmitter
 * for its block, so executeCommand calls made there go through the respondent. withRespondent and
 * withSecureChannel build on it, the latter first building the encrypt info with
 * secureChannelCommand.
 */
package com.oplus.cardigitalkey.torderen.se.command

import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.SEServiceManager
import com.oplus.cardigitalkey.torderen.se.respondent.EncryptInfo
import com.oplus.cardigitalkey.torderen.se.respondent.Respondent
import com.oplus.cardigitalkey.torderen.se.respondent.SessionKeys
import com.oplus.cardigitalkey.torderen.se.respondent.UnencryptedRespondent
import com.oplus.cardigitalkey.torderen.se.transmitter.RespondentTransmitter
import com.oplus.cardigitalkey.torderen.se.transmitter.TransmitterContext
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

/**
 * 获取当前 下文的 传输器 用于 发送命令：不考虑 加密 传输 形式。
 */
private suspend fun getCurrentTransmitter() = coroutineContext[TransmitterContext]
    ?: throw ApiException(-1, "currentTransmitter is null")

/**
 * Throws ApiException when the coroutine context has no TransmitterContext element, so it only
 * works inside a context that supplies one.
 */
internal suspend fun Apdu.executeCommand(): ApduResponse = getCurrentTransmitter().transmit(this)

/**
 * 创建 SE 命令执行器，在其中执行 block，完成后关闭。
 */
internal suspend fun <R> executeCommands(
    crypto: ByteArray,
    key: ByteArray,
    isInit: Boolean,
    protocol: Byte?,
    block: suspend CoroutineScope.() -> R,
): R = SEServiceManager.createSECommandExecutor(
    keyId = crypto, aid = key, isPrimary = isInit, le = protocol
).use {
    // 执行指令
    it.execute(block)
}

/**
 * 响应者 发送请求。
 */
internal suspend fun <R> withRespondent(
    encryptInfo: EncryptInfo,
    block: suspend CoroutineScope.() -> R,
): R = withTransmitter(UnencryptedRespondent(encryptInfo), block)

/**
 * 建立 安全通道
 */
internal suspend fun <R> withSecureChannel(
    sessionKeys: SessionKeys,
    securityLevel: Byte,
    block: suspend CoroutineScope.() -> R,
): R = withRespondent(secureChannelCommand(sessionKeys, securityLevel), block)

/**
 * 安全模式通讯：
 * 构建命令 传输器，获取命令
 */
internal suspend fun <R> withTransmitter(
    respondent: Respondent,
    block: suspend CoroutineScope.() -> R,
): R {
    val currentTransmitter = getCurrentTransmitter()
    // Logs the simple class name of the transmitter about to be wrapped.
    Logger.d("SE", "coroutineTransmitter: ${currentTransmitter.javaClass.simpleName}")
    // withContext restores the previous context when block returns or throws, so the respondent
    // applies only to commands sent inside block.
    return withContext(RespondentTransmitter(currentTransmitter, respondent), block)
}
