/*
 * Reads every digital key behind an OMA channel and turns each into a KeyInfo. listAllKeys sends
 * one fixed command through ListAllDkExecutor, strips the trailing status word, parses the rest as
 * top-level TLV elements and passes each to parseKeyInfo, which fills a KeyInfo from that
 * element's children. It returns null on init or status failure. Otherwise it returns one KeyInfo
 * per top-level element, and the list may be empty.
 */
package oma

import android.content.Context
import android.se.omapi.Channel
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.torderen.data.KeyInfo
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * ListAllDkTask类
 *
 * @Description: 列出数字钥匙任务类
 */

class ListAllDkTask(private var context: Context) : BasicOmaTask(context, null) {

    /**
     * Children are matched by tag bytes, and null children and unknown tags are skipped. A missing
     * tag leaves that KeyInfo field at its default, and a repeated tag overwrites the earlier
     * value because each match simply assigns.
     */
    private fun parseKeyInfo(tlv: TlvElement): KeyInfo {
        val keyInfo = KeyInfo()
        tlv.children?.elements?.forEach { child ->
            if (child == null) return@forEach
            when {
                child.tag.contentEquals(TlvTags.keyIdTag()) -> {
                    child.value?.let { keyInfo.digitalKeyId = it }
                }

                child.tag.contentEquals(TlvTags.keyStatusTag()) -> {
                    // Status and type use only the first value byte, read as unsigned, so 0xFF
                    // becomes 255 rather than -1.
                    child.value?.let { keyInfo.keyStatus = it[0].toUByte().toInt() }
                }

                child.tag.contentEquals(TlvTags.keyTypeTag()) -> {
                    child.value?.let { keyInfo.keyType = it[0].toUByte().toInt() }
                }

                child.tag.contentEquals(TlvTags.vehicleIdTag()) -> {
                    child.value?.let { keyInfo.vehicleId = it }
                }

                child.tag.contentEquals(TlvTags.keyAccessTag()) -> {
                    child.value?.let { keyInfo.keyAccess = it }
                }

                child.tag.contentEquals(TlvTags.notBeforeTag()) -> {
                    child.value?.let { keyInfo.notBefore = it }
                }

                child.tag.contentEquals(TlvTags.notAfterTag()) -> {
                    child.value?.let { keyInfo.notAfter = it }
                }

                child.tag.contentEquals(TlvTags.keyNameTag()) -> {
                    child.value?.let { keyInfo.keyName = it }
                }

                child.tag.contentEquals(TlvTags.oemDataTag()) -> {
                    child.value?.let { keyInfo.oemData = it }
                }

                else -> { // no need to handle, do nothing
                }
            }
        }
        keyInfo.print()
        return keyInfo
    }

    fun listAllKeys(): List<KeyInfo>? {
        if (!isReady()) {
            Logger2.instance.logError(TAG, "Init Failed")
            release()
            return null
        }
        Logger2.instance.info(TAG, "ListAllDk")

        val executor = ListAllDkExecutor(getChannel())
        val result = executor.execute()
        if (result.result != 0) {
            Logger2.instance.logError(TAG, "List all dk failed with ${ByteUtils.toHex(result.data)}")
            release()
            return null
        }
        // Drops the 2-byte status word so only TLV data reaches the parser. The channel is
        // released here, before parsing, because no further exchange is needed.
        val allKeyInfoRaw = result.data.copyOfRange(0, result.data.size - 2)
        release()
        Logger2.instance.info(TAG, "allKeyInfoRaw: ${ByteUtils.toHex(allKeyInfoRaw)}")
        val allKeyInfo = TlvElementList(allKeyInfoRaw)
        val keyInfoList = mutableListOf<KeyInfo>()
        allKeyInfo.elements.forEach {
            val keyInfo = parseKeyInfo(it)
            keyInfoList.add(keyInfo)
        }
        return keyInfoList
    }

    class ListAllDkExecutor(channel: Channel?) : DkaExecutor(null, channel) {
        fun execute(): ExecuteResult {
            // The command is CLA, 80, 00, 00 and a final 00 byte, with no data, sent as is through
            // transmitNaked.
            val result = transmitNaked(
                byteArrayOf(TlvTags.cla(), 0x80.toByte(), 0x0.toByte(), 0x0.toByte(), 0x00.toByte())
            );
            // result is 0 only when the response ends in 90 00. data keeps the status bytes too,
            // and listAllKeys strips them.
            val size = result.size
            val status = result.copyOfRange(size - 2, size)
            return if (status.contentEquals(successStatus)) {
                ExecuteResult(result.copyOf(), 0)
            } else {
                ExecuteResult(result.copyOf(), 1)
            }
        }
    }

    companion object {
        const val TAG = "ListAllDkOmaTask"

        private val successStatus = ByteUtils.intsToBytes(0x90, 0x0)
    }
}
