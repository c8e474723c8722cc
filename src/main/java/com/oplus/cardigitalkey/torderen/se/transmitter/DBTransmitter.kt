/*
 * Emulates a secure element's command handling for a single applet id by routing APDUs to a
 * database-backed digital key repository. Transmit passes each APDU to a dispatcher that switches
 * on the INS byte. Supported commands go to repository calls, and the reply bytes are turned into
 * an APDU response. A certificate reply of 200 bytes or more is split into 200-byte chunks, and
 * the remainder is kept in a map so that later GET RESPONSE commands can return it.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.toApduResponse
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.ToastUtil

/**
 * The constructor's aid is passed to every repository call and is also the only key used in
 * pendingResponses.
 */
class DBTransmitter(private val aid: ByteArray) : Transmitter {

    /**
     * Created on the first command that reaches the repository, so close() alone never creates it.
     */
    private val digitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.DB)
    }
    /**
     * ByteArray keys compare by identity, so lookups only match because the same aid instance is
     * always used, which leaves at most one pending remainder at a time.
     */
    private val pendingResponses: MutableMap<ByteArray, ByteArray> = mutableMapOf()

    override suspend fun transmit(apdu: Apdu): ApduResponse {
        return handleCommand(apdu)
    }

    /**
     * Only logs, so any remainder left in pendingResponses is kept.
     */
    override fun close() {
        Logger2.debug(TAG, "close")
    }

    private suspend fun handleCommand(apdu: Apdu): ApduResponse {
        // Commands that only print, and unknown INS values, fall through to the
        // REFERENCED_DATA_NOT_FOUND return after the when block.
        when (apdu.ins) {
            0xA4.toByte() -> return handleSelectIns(apdu)
            0x80.toByte() -> return handleStatusOnly(apdu)
            0x81.toByte() -> return handleControlFlowData(apdu)
            0x84.toByte() -> return handleGetDkCert(apdu)
            // GET RESPONSE uses only Le and ignores the rest of the command.
            0xC0.toByte() -> return handleGetResponseData(apdu.le)
            0x85.toByte() ->
                println("Command: SHARING_REQUEST")

            0x86.toByte() ->
                println("Command: RKE")

            0x87.toByte() ->
                println("Command: SIGN")

            0x8E.toByte() ->
                println("Command: DISABLE_DK")

            0x8F.toByte() ->
                println("Command: ENABLE_DK")

            0x88.toByte() ->
                println("Command: MANAGER_DK")

            0xA1.toByte() ->
                println("Command: DECRYPT_WITH_ECIES")

            0x72.toByte() ->
                println("Command: TERMINATE_DK")

            0xA2.toByte() ->
                println("Command: CREATE_RANGING_KEY")

            0xA3.toByte() ->
                println("Command: DELETE_RANGING_KEY")

            0x83.toByte() -> return handleAuth1Data(apdu)
            0x89.toByte() -> return handleAuth0Data(apdu)
            0xA5.toByte() ->
                println("Command: SHARING_ATTESTATION_REQUEST")

            else -> {
                Logger2.error(TAG, "Unknown Command $")
            }
        }
        return ApduResponse.REFERENCED_DATA_NOT_FOUND
    }

    private suspend fun handleAuth0Data(apdu: Apdu): ApduResponse {
        return digitalKeyRepo.sendRawApdu(apdu, aid).toApduResponse()
    }

    private suspend fun handleAuth1Data(apdu: Apdu): ApduResponse {
        return digitalKeyRepo.sendManagedApdu(apdu, aid).toApduResponse()
    }

    private suspend fun handleControlFlowData(apdu: Apdu): ApduResponse {
        // P1 and P2 only pick the log and toast; the APDU is forwarded below whatever their
        // values.
        if (apdu.p1.toInt() == 1) {
            // 此时当前为认证失败状态
            Logger2.error(TAG, "认证失败 ")
        }
        if (apdu.p1.toInt() == 0) {
            when (apdu.p2.toInt()) {
                0x01 -> {
                    Logger2.debug(TAG, "标准认证成功 ")
                    ToastUtil.show("标准认证成功")
                    // Standard Mode HS
                }

                0x02 -> {
                    Logger2.debug(TAG, "快速认证成功 ")
                    ToastUtil.show("快速认证成功")
                    // Fast Mode HS
                }
            }
        }
        return digitalKeyRepo.sendSecureApdu(apdu, aid).toApduResponse()
    }

    // Answers with the first 200 bytes; the rest is kept for GET RESPONSE
    private suspend fun handleGetDkCert(apdu: Apdu): ApduResponse {
        val dkCert = digitalKeyRepo.sendApdu(apdu, aid)
        Logger2.debug(TAG, "handleGetDkCert size : ${dkCert.size}")
        // A 150-byte certificate returns 9000 with all of it, while 450 bytes returns 200 bytes
        // with 6100 and stores the other 250; exactly 200 bytes stores an empty remainder.
        if (dkCert.size < 200) {
            return ApduResponse.create(0x90.toByte(), 0x00, dkCert)
        } else {
            val response = dkCert.copyOfRange(0, 200)
            pendingResponses[aid] = dkCert.copyOfRange(200, dkCert.size)
            return ApduResponse.create(0x61, 0x00, response)
        }
    }

    private fun handleGetResponseData(le: Byte?): ApduResponse {
        val fullResponse = pendingResponses[aid]
        // With nothing pending, the reply is SUCCESS.
        if (fullResponse == null) {
            return ApduResponse.SUCCESS
        }
        // Le is only logged, and chunks are always 200 bytes.
        Logger2.debug(TAG, "handleGetResponseData: le ${le?.toInt()} size200")
        // The entry is removed first, so the final chunk leaves nothing behind. For example, 250
        // pending bytes give 200 bytes with 6100 and keep 50, and the next call returns those 50
        // with 9000.
        pendingResponses.remove(aid)

        return if (fullResponse.size > 200) {
            val response = fullResponse.copyOfRange(0, 200)
            pendingResponses[aid] = fullResponse.copyOfRange(200, fullResponse.size)
            ApduResponse.create(0x61, 0x00, response)
        } else {
            ApduResponse.create(0x90.toByte(), 0x00, fullResponse)
        }
    }

    private fun handleStatusOnly(apdu: Apdu): ApduResponse {
        // The command's contents are ignored.
        return ApduResponse.REFERENCED_DATA_NOT_FOUND
    }

    private suspend fun handleSelectIns(apdu: Apdu): ApduResponse {
        return digitalKeyRepo.sendEncryptedApdu(apdu, aid).toApduResponse()
    }

    companion object {
        private const val TAG = "DBTransmitter"
    }
}
