/*
 * Lists the names of the instances installed on the SE. A task built on BasicOmaTask checks
 * `isInitialized`, then sends a GetDataExec2 request and reads back the buffer whose size that
 * request reports. It then splits the buffer into length-prefixed UTF-8 names. Every return after
 * the initialization check first calls `deInit()`, so the task is used for one call.
 */
package app.cardkey.task

import android.content.Context
import app.carkey.provider.Scp03Executors
import apdu.exec.GetDataExec2
import apdu.exec.ReadBufferExec
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger
import java.nio.ByteBuffer

/**
 * Task for getting instances installed on the SE.
 */
internal class GetInstanceListTask(
    context: Context,
    callback: Scp03Executors.Scp03Sender?
) : BasicOmaTask(context, callback) {

    companion object {
        private const val TAG = "GetInstanceListTask"
    }

    /**
     * Get the instance CA names from the installed carkey.
     *
     * @return List<String>  all instance CA names
     */
    fun getInstanceList(): List<String> {
        // On any failure the list is returned empty, so callers cannot tell "no instances" from an
        // error.
        val instanceList: MutableList<String> = ArrayList<String>()
        if (!isInitialized) {
            Logger.error(TAG, "Init Failed")
            return instanceList
        }

        // view status
        var viewResult = GetDataExec2(callback, channel, 0x80.toByte(), 0x00.toByte()).execute()
        // Only a result of 1 counts as failure here; any other value goes on to the buffer read.
        if (viewResult.result == 1) {
            Logger.error(TAG, "execute view status failed, return")
            deInit()
            return instanceList
        }

        // read internal data
        viewResult = ReadBufferExec(
            ByteUtils.bytesToUnsignedInt(viewResult.data.copyOfRange(0, viewResult.data.size - 2)),
            callback,
            channel
        ).execute()
        if (viewResult.result == 1) {
            Logger.error(TAG, "read view status internal buffer failed, return")
            deInit()
            return instanceList
        }
        val dataLen = viewResult.data.size
        if (dataLen == 0) {
            Logger.error(TAG, "data is empty")
            deInit()
            return instanceList
        }
        // Worked example: data 03 41 42 43 01 44 has dataLen 6. The first entry has length 3,
        // giving "ABC" and a total of 4. The second has length 1, giving "D" and a total of 6, and
        // the loop stops.
        val byteBuffer = ByteBuffer.wrap(viewResult.data)
        var instanceListSize = 0
        // each entry is a length byte followed by the name bytes
        do {
            val nameLen: Byte = byteBuffer.get()
            val aid = ByteArray(nameLen.toInt())
            // The running total counts the length byte plus the name, and it is what ends the
            // loop, not the buffer's remaining bytes.
            instanceListSize += (nameLen.toInt() + 1)
            byteBuffer.get(aid)
            val instanceCaName = ByteUtils.bytesToUtf8String(aid)
            // A name that fails to decode is skipped, but its bytes were still consumed and
            // counted.
            if (instanceCaName != null) {
                instanceList.add(instanceCaName)
            }
            Logger.debug(TAG, "instanceCaName is ${ByteUtils.bytesToUtf8String(aid)}")
        } while (instanceListSize < dataLen)
        Logger.debug(TAG, "total instatnce is ${instanceList.size}")
        deInit()
        return instanceList
    }
}
