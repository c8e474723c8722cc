/*
 * Asks the secure element for one digital key's details and returns them as a KeyInfo, or null on
 * failure. listKeys checks that the base task is ready, wraps keyId in a single TLV, and hands it
 * with the base task's channel to ListDkExecutor. The executor frames the command and judges the
 * reply only by its last two bytes. listKeys calls release on every path, then drops the status
 * word and parses the rest as one TLV whose children parseKeyInfo maps onto KeyInfo fields.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

class ListDkOmaTask(private val context: Context, private val keyId: ByteArray) :
    BasicOmaTask(
        context,
        null
    ) {
    companion object {
        /**
         * The ISO 7816 success status word; any other two-byte ending makes the executor report
         * result 1.
         */
        private val successSw = ByteUtils.intsToBytes(0x90, 0x00)
    }

    /**
     * Walks only the direct children of the given element. Null children and unrecognised tags are
     * skipped, and a repeated tag overwrites the earlier value, so the last one wins.
     */
    private fun parseKeyInfo(tlv: TlvElement): KeyInfo {
        val keyInfo = KeyInfo()
        val list = tlv.children?.elements.orEmpty()
        for (child in list) {
            child ?: continue

            val tag = child.tag
            val value = child.value

            if (tag.contentEquals(TlvTags.digitalKeyIdTag)) {
                value?.let { keyInfo.digitalKeyId = it }
            } else if (tag.contentEquals(TlvTags.keyStatusTag)) {
                // Only the first value byte is used, masked to 0..255, so a value of 0x81 becomes
                // 129 rather than -127.
                value?.let { keyInfo.keyStatus = it[0].toInt() and 0xFF }
            } else if (tag.contentEquals(TlvTags.keyTypeTag)) {
                value?.let { keyInfo.keyType = it[0].toInt() and 0xFF }
            } else if (tag.contentEquals(TlvTags.vehicleIdTag)) {
                value?.let { keyInfo.vehicleId = it }
            } else if (tag.contentEquals(TlvTags.keyAccessTag)) {
                value?.let { keyInfo.keyAccess = it }
            } else if (tag.contentEquals(TlvTags.notBeforeTag)) {
                value?.let { keyInfo.notBefore = it }
            } else if (tag.contentEquals(TlvTags.notAfterTag)) {
                value?.let { keyInfo.notAfter = it }
            } else if (tag.contentEquals(TlvTags.keyNameTag)) {
                value?.let { keyInfo.keyName = it }
            } else if (tag.contentEquals(TlvTags.oemDataTag)) {
                value?.let { keyInfo.oemData = it }
            }
        }

        keyInfo.print()

        return keyInfo
    }


    fun listKeys(): KeyInfo? {
        if (!isReady()) {
            Logger2.e("ListDkOmaTask", "Init Failed")
            release()
            return null
        }
        Logger2.i("ListDkOmaTask", "ListDk with keyId: ${ByteUtils.toHex(keyId)}")

        // The request body is exactly one TLV holding the caller's key identifier; no other fields
        // are sent.
        val keyIdElement = TlvElement(TlvTags.digitalKeyIdTag, keyId)
        val command = keyIdElement.encode()
        val result =
            ListDkExecutor(
                command,
                getChannel()
            ).execute()

        // On failure, result.data still holds the whole response, status word included, so the hex
        // log shows what the element returned.
        if (result.result != 0) {
            Logger2.e(
                "ListDkOmaTask", "List dk failed with ${ByteUtils.toHex(result.data)}"
            )
            release()
            return null
        }

        // The channel is released before parsing, since everything after this point works on the
        // copied response bytes.
        release()

        // Strip the trailing status word before parsing
        val keyInfoBytes = result.data.copyOfRange(0, result.data.size - 2)
        // The reply is read as a single TLV starting at offset 0, and parseKeyInfo reads its
        // children.
        val listResult = TlvElement(keyInfoBytes, 0)
        Logger2.i("ListDkOmaTask", "listResult tlv: ${ByteUtils.toHex(listResult.encode())}")

        return parseKeyInfo(listResult)
    }

    class ListDkExecutor(
        private val payload: ByteArray,
        channel: Channel?
    ) : DkaExecutor(
        null,
        channel
    ) {
        /**
         * Builds INS 0x80 with P1 0x01 and P2 0x00. For a 10-byte payload, Lc is 0x0A and the full
         * command is 16 bytes: 4 header bytes, Lc, 10 payload bytes and Le 0x00.
         */
        fun execute(): ExecuteResult {
            // CLA INS P1 P2 Lc, payload, Le
            val command =
                byteArrayOf(TlvTags.cla, 0x80.toByte(), 0x01, 0x00, payload.size.toByte()) + payload + byteArrayOf(
                    0x00
                )
            val commandResponse = transmitNaked(command)

            // The status word is taken from the last two bytes of the raw response.
            val sw = commandResponse.copyOfRange(
                commandResponse.size - 2, commandResponse.size
            )
            // The returned data keeps the status word on both branches, which is why callers strip
            // two bytes before parsing.
            return if (sw.contentEquals(successSw)) {
                ExecuteResult(
                    commandResponse.copyOf(), 0
                )
            } else {
                ExecuteResult(
                    commandResponse.copyOf(), 1
                )
            }
        }
    }
}
