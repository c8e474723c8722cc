/*
 * Sends APDUs over an OMAPI Channel, answering some instruction codes locally or reshaping the
 * card's replies. transmit passes each command to dispatch, which answers SELECT from the
 * channel's select response, serves GET RESPONSE from a local buffer and sends the rest to the
 * card. handleGetDkCert gathers a chained card response and re-splits it into 0xC8-byte chunks
 * kept in pendingData under keyId, which later GET RESPONSE commands drain. close closes the
 * channel and releases the app-wide channel lock.
 */
package com.oplus.cardigitalkey.torderen.se.transmitter

import android.se.omapi.Channel
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.storage2.TorderenDigitalKeyRepoFactory
import com.oplus.cardigitalkey.dkf.storage2.OperateType
import com.oplus.cardigitalkey.torderen.se.Apdu
import com.oplus.cardigitalkey.torderen.se.ApduResponse
import com.oplus.cardigitalkey.torderen.se.SecureElementSession
import com.oplus.cardigitalkey.torderen.se.toApduResponse
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ClaUtil
import com.ralvelor.uwb.HexUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.io.ByteArrayOutputStream

class SETransmitter(
    private val session: SecureElementSession,
    private val channel: Channel,
    private val keyId: ByteArray
) : Transmitter {

    /**
     * Created lazily, so the repository factory runs only on first access.
     */
    private val digitalKeyRepo by lazy {
        TorderenDigitalKeyRepoFactory.createRepo(AppUtil.getAppContext(), OperateType.APPLET)
    }
    // Response data still to be fetched with GET RESPONSE (INS 0xC0)
    private val pendingData = mapOf<ByteArray, ByteArray>().toMutableMap()

    /**
     * Returns the next buffered chunk: over 0xC8 bytes left sends the first 0xC8 with 61 00 and
     * keeps the rest, otherwise sends all with 90 00 and empties the buffer; nothing buffered
     * gives plain success. Example: 450 bytes give 200 (61 00), 200 (61 00), then 50 (90 00).
     */
    private fun handleGetResponseData(le: Byte?): ByteArray {
        return pendingData[keyId]?.let {
            Logger2.debug("SETransmitter", "handleGetResponseData: le ${le?.toInt()} size${0xC8}")
            // Removed first so the entry is put back only when data remains.
            pendingData.remove(keyId)
            if (it.size > 0xC8) {
                //Rsp data too large, need more round
                val dataToSend = it.copyOfRange(0, 0xC8)
                //Update remain data
                pendingData[keyId] = it.copyOfRange(0xC8, it.size)
                ApduResponse.create(0x61.toByte(), 0x00.toByte(), dataToSend).toBytes()
            } else {
                ApduResponse.create(0x90.toByte(), 0x00.toByte(), it).toBytes()
            }
        } ?: ApduResponse.SUCCESS.toBytes()
    }

    /**
     * Answers SELECT from the response recorded when the channel was opened, or an empty array if
     * none; the command never reaches the card.
     */
    private fun handleSelectData(apdu: Apdu): ByteArray {
        return channel.selectResponse ?: byteArrayOf()
    }

    /**
     * True for P1 00 with P2 01 or 02.
     */
    private fun isCloseCommand(apdu: Apdu): Boolean {
        return (apdu.p1 == 0.toByte() && apdu.p2 == 0x01.toByte()) || (apdu.p1 == 0.toByte() && apdu.p2 == 0x02.toByte())
    }

    /**
     * Fallback when the close command cannot be sent: P1 01 reports referenced data not found, any
     * other P1 reports success.
     */
    private fun getLocalControlFlowData(apdu: Apdu): ByteArray {
        Logger2.debug("SETransmitter", "getLocalControlFlowData ${HexUtils.bytesToHex(apdu.toBytes())}")
        if (apdu.p1 == 0x01.toByte()) {
            return ApduResponse.REFERENCED_DATA_NOT_FOUND.toBytes()
        }
        return ApduResponse.SUCCESS.toBytes()
    }

    /**
     * Any exception from the channel becomes a referenced-data-not-found status instead of
     * propagating.
     */
    private fun transmitApdu(data: ByteArray): ByteArray {
        return runCatching {
            channel.transmit(data).apply {
                Logger2.debug("SE", "SETransmitter => apdu: ${HexUtils.bytesToHex(data)}, apduResponse: ${this.toHexString()}")
            }
        }.getOrDefault(ApduResponse.REFERENCED_DATA_NOT_FOUND.toBytes())
    }

    /**
     * Routes by INS; unlisted instructions go straight to the card.
     */
    private fun dispatch(apdu: Apdu): ByteArray {
        when (apdu.ins) {
            0xA4.toByte() -> {
                return handleSelectData(apdu)
            }
            0x89.toByte() -> {
                return handleAuth0Data(apdu)
            }
            0x83.toByte() -> {
                return handleAuth1Data(apdu)
            }
            0x81.toByte() -> {
                return handleCloseData(apdu)
            }
            0x84.toByte() -> {
                return handleGetDkCert(apdu)
            }
            0xC0.toByte() -> {
                return handleGetResponseData(apdu.le)
            }
            else -> {
                return transmitApdu(apdu.toBytes())
            }
        }
    }

    private fun handleAuth0Data(apdu: Apdu): ByteArray {
        Logger2.debug("SETransmitter", "handleAuth0Data: ${HexUtils.bytesToHex(apdu.toBytes())}")
        return transmitApdu(apdu.toBytes())
    }

    private fun handleAuth1Data(apdu: Apdu): ByteArray {
        Logger2.debug("SETransmitter", "handleAuth1Data: ${HexUtils.bytesToHex(apdu.toBytes())}")
        return transmitApdu(apdu.toBytes())
    }

    /**
     * Sends INS 0x81 to the card and, for the P2 01 or 02 variants, closes this transmitter after
     * the response arrives; if sending throws, a local status is returned instead.
     */
    private fun handleCloseData(apdu: Apdu): ByteArray {
        return try {
            channel.transmit(apdu.toBytes()).apply {
                if (isCloseCommand(apdu)) {
                    close()
                }
            }
        } catch (e: Exception) {
            getLocalControlFlowData(apdu)
        }
    }

        /**
         * Follows 61 xx chaining with GET RESPONSE until a final status, returning any non-9000
         * status as is. Under 0xC8 bytes come back in one response with 91 00; larger data returns
         * the first 0xC8 bytes with 61 00 and buffers the rest. Example: 300 bytes give 200 now
         * and 100 on the next GET RESPONSE with 90 00.
         */
        private fun handleGetDkCert(apdu: Apdu): ByteArray {
            Logger2.debug(TAG, "handleGetDkCert")

            // 发送APDU指令并获取初始响应
            var apduResponse = transmitApdu(apdu.toBytes()).toApduResponse()
            // Built once and reused for each chained fetch.
            val apduCmd = Apdu.newBuilder()
                .setCla(ClaUtil.claStandard())
                .setIns(0xC0.toByte())
                .setP1P2(0x00.toByte(), 0x00.toByte())
                .setLe(0x00.toByte())
                .build()

            // 使用ByteArrayOutputStream来缓冲数据
            ByteArrayOutputStream().use { outputStream ->
                while (apduResponse.sw1 == 0x61.toByte()) {
                    // Each 61 xx response's data is appended before the next fetch.
                    outputStream.write(apduResponse.data)
                    apduResponse = transmitApdu(apduCmd.toBytes()).toApduResponse()
                }
                if (apduResponse.sw1 != 0x90.toByte() || apduResponse.sw2 != 0x00.toByte()) {
                    return apduResponse.toBytes()
                }
                outputStream.write(apduResponse.data)

                val allData = outputStream.toByteArray()

                if (allData.size < 0xC8) {
                    return ApduResponse.create(
                        0x91.toByte(),
                        0x00.toByte(),
                        allData
                    ).toBytes()
                } else {
                    val dataToSend = allData.copyOfRange(0, 0xC8)
                    pendingData[keyId] = allData.copyOfRange(0xC8, allData.size)
                    return ApduResponse.create(
                        0x61.toByte(),
                        0x00.toByte(),
                        dataToSend
                    ).toBytes()
                }
            }
        }

        /**
         * Converts the dispatched raw bytes back into an ApduResponse.
         */
        override suspend fun transmit(apdu: Apdu): ApduResponse {
            Logger2.debug("SETransmitter", "transmit:  ${HexUtils.bytesToHex(apdu.toBytes())}")
            return dispatch(apdu).toApduResponse()
        }

        /**
         * Channel close failures are only logged, so the lock release still runs.
         */
        override fun close() {
            runCatching {
                channel.close()
            }.onFailure {
                Logger2.error("SE", "close onFailure", it)
            }
            AppUtil.releaseChannelLock("SETransmitter")
        }

        companion object {
            private const val TAG = "SETransmitter"
        }
    }
