/*
 * Wraps and unwraps APDUs for an SCP03 secure channel with AES-CMAC and counter-derived ICVs. The
 * sender side builds protected commands and checks responses, and the receiver side checks
 * commands and builds protected responses. Both sides share a base holding the session keys, a
 * 16-byte counter block and the chaining MAC. Every verified or generated command replaces the
 * chaining MAC, and each new MAC input starts with the previous one, so both ends must handle
 * commands in the same order. Responses reuse the last command's counter with byte 0 forced to
 * 0x80, and never advance it.
 */
package app.carkey.provider

import com.oplus.cardigitalkey.utils.AesUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.LogUtil
import java.security.MessageDigest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter
import app.carkey.provider.Scp03Executors.Scp03Receiver
import app.carkey.provider.Scp03Executors.Scp03Sender

/**
 * Base SCP03 executor with common crypto operations.
 */
abstract class Scp03Executor(
    encKey: ByteArray,
    macKey: ByteArray,
    rmacKey: ByteArray,
    val keyVersion: Int
) {
    /**
     * Used both to encrypt the counter into an ICV and to encrypt or decrypt payloads; only
     * updateKeys can replace it.
     */
    var encKey: ByteArray = encKey
        private set
    var macKey: ByteArray = macKey
        private set
    /**
     * Read only by computeRmac, so it affects response MACs on both sides but never command MACs.
     */
    private var rmacKey: ByteArray = rmacKey
    /**
     * Starts as 16 zero bytes, and only the last byte ever changes. It wraps from 0xFF to 0x00
     * with no carry into byte 14.
     */
    val counterBlock: ByteArray = ByteArray(16)
    /**
     * Holds the full 16-byte CMAC of the last command and is prefixed to every MAC input. It
     * starts as zeros, and callers can overwrite it because it is public.
     */
    var lastChainingMac: ByteArray = ByteArray(16)

    /**
     * Returns the full 16-byte AES-CMAC under macKey; callers keep only the first 8 bytes on the
     * wire. A new CMac is built per call, so no state carries over between calls.
     */
    fun computeMac(data: ByteArray): ByteArray {
        val cmac = CMac(AESEngine())
        val result = ByteArray(16)
        cmac.init(KeyParameter(this.macKey))
        cmac.update(data, 0, data.size)
        cmac.doFinal(result, 0)
        return result
    }

    /**
     * Same computation as computeMac but keyed with rmacKey; used for response MACs.
     */
    fun computeRmac(data: ByteArray): ByteArray {
        val cmac = CMac(AESEngine())
        val result = ByteArray(16)
        cmac.init(KeyParameter(this.rmacKey))
        cmac.update(data, 0, data.size)
        cmac.doFinal(result, 0)
        return result
    }

    /**
     * Produces the command ICV from the current counter, so the counter must be incremented before
     * this is called for a new command.
     */
    fun getEncryptedCounter(): ByteArray {
        return AesUtils.encryptPayload(this.counterBlock, this.encKey, false)
    }

    // Response ICV: the counter block with its first byte set to 0x80
    fun getEncryptedResponseCounter(): ByteArray {
        // Cloned so the shared counter block keeps its original first byte.
        val block = this.counterBlock.clone()
        block[0] = -128
        return AesUtils.encryptPayload(block, this.encKey, false)
    }

    fun incrementCounter() {
        counterBlock[15] = (counterBlock[15] + 1).toByte()
    }

    /**
     * Command layout: 4-byte header, Lc at index 4, data, 8-byte MAC, then an optional Le byte.
     */
    fun getCommandHeader(command: ByteArray): ByteArray = command.copyOfRange(0, 4)
    fun getPayloadLength(command: ByteArray): Int = command[4].toInt() and 0xFF
    /**
     * Example: a 30-byte command with Le gives data indices 5 until 21, which is 16 bytes.
     */
    fun getCommandData(command: ByteArray, hasLe: Boolean): ByteArray = command.copyOfRange(5, command.size - 8 - (if (hasLe) 1 else 0))
    fun getCommandMac(command: ByteArray, hasLe: Boolean): ByteArray {
        val start = command.size - 8 - (if (hasLe) 1 else 0)
        val end = command.size - (if (hasLe) 1 else 0)
        return command.copyOfRange(start, end)
    }
    fun getStatusWord(response: ByteArray): ByteArray = response.copyOfRange(response.size - 2, response.size)
    /**
     * Response layout is data, then an 8-byte MAC, then a 2-byte status word. A response shorter
     * than 10 bytes makes copyOfRange throw, and exactly 10 bytes gives empty data.
     */
    fun getResponseData(response: ByteArray): ByteArray = response.copyOfRange(0, response.size - 10)
    fun getResponseMac(response: ByteArray): ByteArray = response.copyOfRange(response.size - 10, response.size - 2)

    /**
     * Stores the given array references and leaves the counter and chaining MAC untouched, so an
     * open session continues with the new keys.
     */
    fun updateKeys(enc: ByteArray, mac: ByteArray, rmac: ByteArray) {
        encKey = enc
        macKey = mac
        rmacKey = rmac
        LogUtil.debug("Scp03Executor", "SCP03Executor, keys updated")
    }

    companion object

    /**
     * Executor for sending SCP03 commands to the card.
     */
    class Scp03SenderExecutor(
        encKey: ByteArray,
        macKey: ByteArray,
        rmacKey: ByteArray,
        keyVersion: Int
    ) : Scp03Executor(encKey, macKey, rmacKey, keyVersion), Scp03Sender {

        override fun genCommand(header: ByteArray, data: ByteArray?, le: Byte?, encrypt: Boolean, includeStatusWord: Boolean): ByteArray {
            LogUtil.debug("Scp03Executor", "SCP03SenderExecutor genCommand encryptPayload $encrypt")
            // Only encrypted commands advance the counter, before the ICV is derived, so the first
            // encrypted command uses a counter ending in 0x01.
            if (encrypt) this.incrementCounter()

            var encryptedPayload = byteArrayOf()
            val mac: ByteArray

            if (data == null) {
                // With no data, the MAC covers the chaining MAC, the header and an Lc of 8, which
                // counts only the MAC bytes.
                val macInput = (this.lastChainingMac + header) + 8.toByte()
                mac = this.computeMac(macInput)
            } else {
                if (encrypt) {
                    val icv = this.getEncryptedCounter()
                    LogUtil.debug("Scp03Executor", "GEN_COMMAND_ICV_UNENC  " + ByteUtils.toHex(this.counterBlock))
                    LogUtil.debug("Scp03Executor", "GEN_COMMAND_ICV_UNENC  " + ByteUtils.toHex(icv))
                    LogUtil.debug("Scp03Executor", "GEN_COMMAND_PAYLOAD========  " + ByteUtils.toHex(data))
                    // The encrypted length can differ from the data length, and it is the
                    // encrypted length that goes into Lc and the MAC input.
                    encryptedPayload = AesUtils.encryptAead(data, this.encKey, icv, true)
                } else {
                    encryptedPayload = data
                }
                // With includeStatusWord, the header and Lc are left out of the MAC input; this
                // matches the receiver's sheildMode branch.
                val macInput = if (includeStatusWord) {
                    this.lastChainingMac + encryptedPayload
                } else {
                    (this.lastChainingMac + header) + byteArrayOf((encryptedPayload.size + 8).toByte()) + encryptedPayload
                }
                mac = this.computeMac(macInput)
            }

            LogUtil.debug("Scp03Executor", "COMMAND_BEFORE_ENC mLastChainingMac: " + ByteUtils.toHex(this.lastChainingMac))
            // The full 16 bytes are chained, even though only 8 are sent.
            this.lastChainingMac = mac

            // Lc counts the payload plus 8 MAC bytes; for example, a 16-byte encrypted payload
            // gives 0x18. toByte keeps only the low 8 bits, so payloads over 247 bytes wrap.
            val headerWithLength = if (encrypt) {
                header + byteArrayOf((encryptedPayload.size + 8).toByte())
            } else {
                header + ((data?.size ?: 0) + 8).toByte()
            }
            // Output layout: header, Lc, payload, the first 8 MAC bytes, then Le if one was given.
            val result = (headerWithLength + encryptedPayload) + mac.copyOfRange(0, 8) + (if (le == null) byteArrayOf() else byteArrayOf(le))
            LogUtil.debug("Scp03Executor", "COMMAND_AFTER_ENC mLastChainingMac:  " + ByteUtils.toHex(this.lastChainingMac))
            LogUtil.debug("Scp03Executor", "COMMAND_AFTER_ENC  " + ByteUtils.toHex(result))
            return result
        }

        /**
         * Returns the recovered data followed by the status word, or an empty array when the R-MAC
         * check fails.
         */
        override fun processResponse(response: ByteArray, isErrorResponse: Boolean, isRmac: Boolean): ByteArray {
            LogUtil.debug("Scp03Executor", "GET_RESPONSE_BEFORE_DEC  " + ByteUtils.toHex(response))
            val mac = this.getResponseMac(response)
            var sw = this.getStatusWord(response)
            // lastChainingMac is read but never updated here, so only commands advance the chain.
            val chainingMac = this.lastChainingMac.clone()
            // Uses the counter as left by the matching genCommand; another increment in between
            // would break decryption.
            val icv = this.getEncryptedResponseCounter()
            val data = this.getResponseData(response)

            // For error responses, which is the interface default, the status word is also covered
            // by the MAC.
            val macInput = if (!isErrorResponse) {
                chainingMac + data
            } else {
                chainingMac + data + sw
            }

            if (isRmac) {
                val expectedMac = this.computeRmac(macInput).copyOfRange(0, 8)
                // On a mismatch an empty array is returned; a valid result always holds at least
                // the 2-byte status word.
                if (!MessageDigest.isEqual(expectedMac, mac)) {
                    LogUtil.error("Scp03Executor", "SCP03SenderExecutor Response mac not right")
                    return byteArrayOf()
                }
                if (data.isNotEmpty()) {
                    LogUtil.debug("Scp03Executor", "PROC_RESP_ICV_UNENC " + ByteUtils.toHex(this.counterBlock))
                    LogUtil.debug("Scp03Executor", "PROC_RESP_ICV_ENC " + ByteUtils.toHex(icv))
                    LogUtil.debug("Scp03Executor", "PROC_RESP_PAYLOAD== " + ByteUtils.toHex(data))
                    sw = AesUtils.decryptAead(data, this.encKey, icv, true) + sw
                }
            } else if (data.isNotEmpty()) {
                LogUtil.debug("Scp03Executor", "PROC_RESP_PAYLOAD== " + ByteUtils.toHex(data))
                sw = data + sw
            }
            LogUtil.debug("Scp03Executor", "GET_RESPONSE_AFTER_DEC " + ByteUtils.toHex(sw))
            return sw
        }

        override fun getSenderKeyVersion(): Int = this.keyVersion
    }

    /**
     * Executor for receiving/processing SCP03 commands.
     */
    class Scp03ReceiverExecutor(
        encKey: ByteArray,
        macKey: ByteArray,
        rmacKey: ByteArray,
        keyVersion: Int
    ) : Scp03Executor(encKey, macKey, rmacKey, keyVersion), Scp03Receiver {

        override fun processCommand(command: ByteArray, sheildMode: Boolean): ByteArray {
            // The receiver advances the counter for every command, even one carrying only a MAC.
            this.incrementCounter()
            val icv = this.getEncryptedCounter()
            val payloadLength = this.getPayloadLength(command)
            var payload = byteArrayOf()
            LogUtil.debug("Scp03Executor", "SCP03ReceiverExecutor processCommand: command size = " + command.size + ", payloadSize = " + payloadLength)
            // One byte beyond header, Lc and data means a trailing Le byte
            val hasLe = command.size == payloadLength + 6

            // An Lc of 8 means the command holds only the MAC, so the payload stays empty.
            if (payloadLength != 8) {
                payload = getCommandData(command, hasLe)
            }

            // sheildMode leaves the header and Lc out of the MAC, mirroring the sender's
            // includeStatusWord mode.
            val macInput = if (sheildMode) {
                this.lastChainingMac + payload
            } else {
                (this.lastChainingMac + this.getCommandHeader(command) + payloadLength.toByte()) + payload
            }
            val mac = this.computeMac(macInput)

            // On a mismatch the chaining MAC stays unchanged, but the counter has already been
            // advanced.
            if (!mac.copyOfRange(0, 8).contentEquals(this.getCommandMac(command, hasLe))) {
                LogUtil.error("Scp03Executor", "SCP03ReceiverExecutor Command not right, cMacNew = " + ByteUtils.toHex(mac))
                return byteArrayOf()
            }

            // The chain advances only after the MAC has been verified.
            this.lastChainingMac = mac.clone()
            var result = byteArrayOf()

            if (payloadLength == 8) {
                // The unwrapped command has Lc set to 0 when there is no data.
                result = result + this.getCommandHeader(command) + 0.toByte()
            } else {
                val decrypted = AesUtils.decryptAead(payload, this.encKey, icv, true)
                // Rebuilds a plain APDU whose Lc is the decrypted length; for example, 16
                // decrypted bytes give Lc 0x10.
                result = ((result + this.getCommandHeader(command)) + decrypted.size.toByte()) + decrypted
            }

            if (hasLe) {
                result += command[command.size - 1]
            }

            LogUtil.debug("Scp03Executor", "PROCESS_COMMAND_AFTER_DEC mLastChainingMac " + ByteUtils.toHex(this.lastChainingMac))
            LogUtil.debug("Scp03Executor", "PROCESS_COMMAND_AFTER_DEC " + ByteUtils.toHex(result))
            return result
        }

        /**
         * Does not touch lastChainingMac, so a response is bound to the last verified command but
         * does not extend the chain.
         */
        override fun genResponse(payload: ByteArray?, statusWord: ByteArray, isEncryptPayload: Boolean): ByteArray {
            if (payload != null) {
                LogUtil.debug("Scp03Executor", "GEN_RESPONSE_BEFORE_ENC " + ByteUtils.toHex(payload) + ByteUtils.toHex(statusWord))
            }
            var encryptedPayload = byteArrayOf()
            val macInput: ByteArray

            if (payload != null) {
                // Response ICV derived from the counter of the last processed command.
                val icv = this.getEncryptedResponseCounter()
                encryptedPayload = AesUtils.encryptAead(payload, this.encKey, icv, true)
                macInput = this.lastChainingMac + encryptedPayload
            } else {
                macInput = this.lastChainingMac
            }

            // By default the MAC covers the chaining MAC, the encrypted payload and the status
            // word; otherwise the status word is excluded.
            val finalMacInput = if (isEncryptPayload) this.lastChainingMac + encryptedPayload + statusWord else macInput
            val rmac = this.computeRmac(finalMacInput)
            // This layout is the one split by getResponseData, getResponseMac and getStatusWord on
            // the sender side.
            val result = (encryptedPayload + rmac.copyOfRange(0, 8)) + statusWord
            LogUtil.debug("Scp03Executor", "GEN_RESPONSE_AFTER_ENC " + ByteUtils.toHex(result))
            return result
        }
    }
}
