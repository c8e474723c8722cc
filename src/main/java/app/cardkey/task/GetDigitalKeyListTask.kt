/*
 * Lists the digital keys on the secure element as hex strings. GetDataExec2 reports how many bytes
 * of view-status data sit in the chip buffer, and ReadBufferExec then reads that many bytes. The
 * buffer is then split into 21-byte records.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.GetDataExec2
import apdu.exec.ReadBufferExec
import app.carkey.provider.Scp03Executors.Scp03Sender
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

class GetDigitalKeyListTask(
    context: Context,
    callback: Scp03Sender?,
    appletId: ByteArray? = TlvTags.defaultTags()
) : BasicOmaTask(context, callback, appletId) {
    fun getDigitalKeyList(): List<String?>? {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return null
        }

        val viewStatusRsp =
            GetDataExec2(callback, channel, 0, 0).execute()
        // Only a result of exactly 1 aborts, both here and at the buffer read.
        if (viewStatusRsp.result == 1) {
            Logger2.error(TAG, "execute view status failed, return")
            deInit()
            return null
        }

        // The last two response bytes are dropped, and the rest is read as an unsigned length.
        val viewStatusDataLength =
            ByteUtils.bytesToUnsignedInt(viewStatusRsp.data.copyOfRange(0, viewStatusRsp.data.size - 2))

        val readBufferExec = ReadBufferExec(
            viewStatusDataLength, callback, channel
        )
        val readBufferRsp = readBufferExec.execute()
        if (readBufferRsp.result == 1) {
            Logger2.error(TAG, "read view status internal buffer failed, return")
            deInit()
            return null
        }

        // view status data
        val keyList = readBufferRsp.data
        val keyListSize = keyList.size

        // An empty buffer and a size that is not a multiple of 21 both return null, so null does
        // not tell "no keys" apart from bad data.
        if (keyListSize == 0) {
            Logger2.error(TAG, "no endpoint exists, return")
            deInit()
            return null
        }
        if (keyListSize % 21 != 0) {
            Logger2.error(TAG, "buffer data format not right, return")
            deInit()
            return null
        }

        val digitalKeyList: MutableList<String?> = ArrayList<String?>()
        val dkNum = keyListSize / 21
        for (i in 0..<dkNum) {
            // Each record skips its first byte and keeps the next 20. With 42 bytes, keys come
            // from bytes 1–20 and 22–41, giving two 40-character hex strings.
            val keyIdentity = keyList.copyOfRange(i * 21 + 1, (i + 1) * 21)
            val dk = ByteUtils.toHex(keyIdentity)
            digitalKeyList.add(dk)
        }
        Logger2.debug(TAG, "get digital key list from buffer success")
        deInit()
        return digitalKeyList
    }

    companion object {
        private const val TAG = "GetDigitalKeyListTask"
    }
}
