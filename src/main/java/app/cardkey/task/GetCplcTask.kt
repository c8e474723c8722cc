/*
 * Reads the chip's CPLC with GetCplcExec, stores the trimmed bytes in ConfigUtil, and sets the
 * chipset type when they match a known value.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.GetCplcExec
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2

class GetCplcTask(context: Context) : BasicOmaTask(context, null, null) {
    fun execute(): Boolean {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return false
        }

        val exec = GetCplcExec(channel)
        val cplcRsp = exec.execute()

        if (cplcRsp.result != 0) {
            deInit()
            return false
        }

        // The first three and the last two response bytes are dropped. Every value compared below
        // is three bytes, so a match needs a response of exactly eight bytes.
        val cplc = cplcRsp.data.copyOfRange(3, cplcRsp.data.size - 2)
        Logger2.info(TAG, "Cplc = " + ByteUtils.toHex(cplc))
        val configUtil = ConfigUtil
        configUtil.setCplc(cplc)

        // If nothing matches, the chipset type is left unchanged and the method still returns true
        // after storing the CPLC.
        if (ByteUtils.toHex(cplc).equals("354647", ignoreCase = true)) {
            configUtil.setChipsetType(ConfigUtil.CHIPSET_TYPE.NXP_SN100)
        } else if (ByteUtils.toHex(cplc).equals("355834", ignoreCase = true)) {
            configUtil.setChipsetType(ConfigUtil.CHIPSET_TYPE.NXP_SN110)
        } else if (matchNxpSn220(cplc)) {
            configUtil.setChipsetType(ConfigUtil.CHIPSET_TYPE.NXP_SN220)
        } else if (ByteUtils.toHex(cplc).equals("000000", ignoreCase = true)) {
            configUtil.setChipsetType(ConfigUtil.CHIPSET_TYPE.TMS_THN31S)
        }
        Logger2.debug(
            TAG, "CHIPSET_TYPE = " + configUtil.getChipsetType()
        )
        deInit()

        return true
    }

    /**
     * True when the trimmed CPLC equals any of four three-byte hex values, compared
     * case-insensitively.
     */
    private fun matchNxpSn220(cplc: ByteArray): Boolean {
        return ByteUtils.toHex(cplc).equals(
            "564338", ignoreCase = true
        ) || ByteUtils.toHex(cplc).equals("365233", ignoreCase = true) || ByteUtils.toHex(
            cplc
        ).equals(
            "384256", ignoreCase = true
        ) || ByteUtils.toHex(cplc).equals("34324A", ignoreCase = true)
    }

    companion object {
        private const val TAG = "GetCplcTask"
    }
}
