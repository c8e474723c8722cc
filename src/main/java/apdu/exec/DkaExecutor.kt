/*
 * Base for executors that send APDUs to a secure element over an android.se.omapi Channel, with an
 * optional Scp03Sender session. Subclasses override execute and send their commands through one of
 * three helpers. transmit2 wraps the command and unwraps the reply through the session when one is
 * set. transmitNaked sends a ready-made APDU as given, and transmitRaw builds the APDU but never
 * passes it through the session. Each helper returns an empty array when the channel is null or an
 * IOException is thrown, so callers see that case as a failed status-word check.
 */
package apdu.exec

import android.se.omapi.Channel
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.io.IOException

/**
 * DKA指令执行器超类。
 * 包含加解密服务和指令执行框架。
 *
 */
abstract class DkaExecutor(
    val session: Scp03Sender?,
    var channel: Channel?
) {
    /**
     * APDU命令执行结果
     * @param data APDU命令执行返回数据。
     * @param result APDU命令执行结果，0：成功，1：失败。
     */
    data class ExecuteResult(val data: ByteArray, val result: Int) {}

    /** The one command of this executor; executors that send several name theirs. */
    open fun execute(): ExecuteResult = throw UnsupportedOperationException()

    /**
     * 使用安全信道传输明文指令APDU。
     * @param cla CLA。
     * @param ins INS。
     * @param p1 P1。
     * @param p2 P2。
     * @param data Data。
     * @param le Le。
     * @param encryptPayload 表明是否加密data，默认值为true，表明加密data。
     * @return 如果执行返回成功，则封装成功信息后，正常返回，如果失败，则直接返回失败信息。
     */
    fun transmit2(
        cla: Byte,
        ins: Byte,
        p1: Byte,
        p2: Byte,
        data: ByteArray? = null,
        le: Byte? = null,
        encryptPayload: Boolean = true
    ): ByteArray {
        // An IOException thrown anywhere in this block is caught below and yields an empty array,
        // the same result as a null channel.
        try {
            if (channel == null) {
                Logger2.error("DkaExecutor", "channel is null")
                return byteArrayOf()
            }
            Logger2.debug(
                "DkaExecutor",
                "transmit cla ${cla.toInt()} ins ${ins.toInt()} p1 ${p1.toInt()} " +
                    "p2 ${p2.toInt()} le $le"
            )
            Logger2.debug(
                "DkaExecutor",
                "force,DKAExecutor encryptPayload=$encryptPayload")
            // With a session the command is wrapped by session.genCommand and the reply unwrapped;
            // without one, the APDU is sent as built below.
            if (session != null) {
                val apdu = session.genCommand(
                    byteArrayOf(cla, ins, p1, p2),
                    data,
                    le,
                    encryptPayload
                )
                val encryptedResponse = channel!!.transmit(apdu)
                Logger2.debug(
                    "DkaExecutor",
                    "apdu: ${
                        apdu.toHexString()
                    }, apduResponse: ${encryptedResponse.toHexString()}"
                )
                Logger2.debug(
                    "DkaExecutor",
                    "force, DKAExecutor encryptedResponse.size= ${encryptedResponse.size}"
                )
                // A reply of exactly two bytes is treated as a bare status word and returned
                // unwrapped. A reply of exactly 65535 bytes is passed to ByteUtils.copyRange(…, 0,
                // 1) instead of being processed. Every other length goes through
                // session.processResponse.
                val response = if (encryptedResponse.size == 65535) {
                    ByteUtils.copyRange(encryptedResponse, 0, 1)
                } else if (encryptedResponse.size != 2) {
                    session.processResponse(encryptedResponse)
                } else {
                    encryptedResponse
                }
                Logger2.debug(
                    "DkaExecutor",
                    "transmit, encryptedResponse = ${ByteUtils.toHex(
                        encryptedResponse
                    )}, response = ${ByteUtils.toHex(
                        response
                    )}"
                )
                return response
            } else {
                // The plain APDU is the header, then a one-byte length and the data, then Le if
                // one is given. With no data a single 0x00 length byte is still appended. Example:
                // 3 data bytes and le = 0 give 4 + 1 + 3 + 1 = 9 bytes.
                var apdu = byteArrayOf(cla, ins, p1, p2)
                apdu = if (data == null) {
                    apdu.plus(0)
                } else {
                    // The length is written as one byte, so data is expected to be at most 255
                    // bytes; 256 bytes would be announced as 0x00.
                    apdu.plus(data.size.toByte()).plus(data)
                }
                apdu = if (le == null) {
                    apdu
                } else {
                    apdu.plus(le)
                }
                return channel!!.transmit(apdu)
            }
        } catch (e: IOException) {
            // Failures are reported as an empty array rather than rethrown, so callers must check
            // the status word themselves.
            return byteArrayOf()
        }
    }

    /**
     * 使用基础信道传输明文指令APDU。
     * @param apdu APDU指令。
     * @return 如果执行返回成功，则封装成功信息后，正常返回，如果失败，则直接返回失败信息。
     */
    fun transmitNaked(apdu: ByteArray): ByteArray {
        // Sends apdu exactly as given and skips the session even when one is set. A null channel
        // or an IOException gives an empty array, as in the other helpers.
        try {
            if (channel == null) {
                Logger2.error("DkaExecutor", "channel is null")
                return byteArrayOf()
            }
            Logger2.debug(
                "DkaExecutor",
                "transmitNaked apdu " + ByteUtils.toHex(apdu))
            return channel!!.transmit(apdu)
        } catch (e: IOException) {
            return byteArrayOf()
        }
    }

    /**
     * 不加密，直接传输明文指令APDU。
     */
    fun transmitRaw(
        cla: Byte,
        ins: Byte,
        p1: Byte,
        p2: Byte,
        data: ByteArray? = null,
        le: Byte? = null
    ): ByteArray {
        Logger2.debug(
            "DkaExecutor", "transmit_raw enter, cla ${cla.toInt()} ins ${ins.toInt()} p1 ${p1.toInt()} " +
                "p2 ${p2.toInt()} le $le"
        )
        // Neither branch passes the command through the session; the session only decides which
        // layout is used.
        try {
            if (session != null) {
                // With a session, Le is never appended, even when le is given. The command ends
                // after the data, or after the 0x00 length byte when there is no data.
                var apdu = byteArrayOf(cla, ins, p1, p2)
                apdu = if (data == null) {
                    apdu.plus(0)
                } else {
                    apdu.plus(data.size.toByte()).plus(data)
                }
                Logger2.debug(
                    "DkaExecutor", "transmit_raw,DKAExecutor unencryptedCommand raw: " +
                        ByteUtils.toHex(apdu))
                // A null channel returns an empty array here, after the APDU has already been
                // built and logged.
                val channel = channel ?: return byteArrayOf()
                val cmdResponse: ByteArray = channel.transmit(apdu)
                Logger2.debug(
                    "DkaExecutor", "transmit_raw, DKAExecutor encryptedResponse.size= ${cmdResponse.size}")
                val response: ByteArray = cmdResponse
                Logger2.debug(
                    "DkaExecutor",
                    "transmit_raw, cmdResponse = ${ByteUtils.toHex(cmdResponse)}, response result = ${ByteUtils.toHex(response)}"
                )
                return response
            } else {
                // Without a session the APDU is laid out exactly as in the plain path of
                // transmit2, Le included.
                var apdu = byteArrayOf(cla, ins, p1, p2)
                apdu = if (data == null) {
                    apdu.plus(0)
                } else {
                    apdu.plus(data.size.toByte()).plus(data)
                }
                apdu = if (le == null) {
                    apdu
                } else {
                    apdu.plus(le)
                }
                val channel = channel ?: return byteArrayOf()
                return channel!!.transmit(apdu)
            }
        } catch (e: IOException) {
            return byteArrayOf()
        }
    }
}
