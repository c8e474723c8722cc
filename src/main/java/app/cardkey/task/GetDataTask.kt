/*
 * Selects an applet and reads one data object by tag through GetDataExec.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.GetDataExec
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

class GetDataTask(context: Context, appletId: ByteArray?) : BasicOmaTask(
    context, null, appletId
) {
    /**
     * Returns the response data without checking its result, so only a failed init gives null.
     * deInit runs before the data is returned.
     */
    fun readData(dataTagType: Byte): ByteArray? {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return null
        }
        val rsp = channel!!.selectResponse
        Logger2.debug(TAG, "selectResp: " + ByteUtils.toHex(rsp))

        val exec = GetDataExec(dataTagType, channel)
        val response = exec.execute()

        Logger2.debug(
            TAG, "get data exec result = " + ByteUtils.toHex(
                response.data
            )
        )
        deInit()
        return response.data
    }

    companion object {
        private const val TAG = "GetDataTask"
    }
}
