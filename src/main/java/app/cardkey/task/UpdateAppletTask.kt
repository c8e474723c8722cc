/*
 * Reads the applet version from the secure element and compares it with a fixed ordered list,
 * upgrading when it is behind. The ccc path installs every later list entry in turn through
 * DownloadAppletExec. The torderen path makes one UpdateAppletNetTask run. The two paths treat an
 * up-to-date or unrecognised version differently: ccc reports true and torderen reports false.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.DownloadAppletExec
import com.oplus.cardigitalkey.dkf.task.net.UpdateAppletNetTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * Updates the installed applet for the "ccc" or "torderen" profile; any other profile returns false.
 */
class UpdateAppletTask(private val context: Context) {
    fun updateApplet(typeProfile: String): Boolean{
        if ("ccc" == typeProfile) {
            // The version reply must be exactly 7 bytes, or the method returns false before any
            // download.
            val dkaVersionBytes = GetDataTask(context, TlvTags.dkaVersionTag()).readData(0x40)

            if (dkaVersionBytes == null || dkaVersionBytes.size != 7) {
                Logger2.error(TAG, "Failling to get DKA version, maybe the DKA is not installed")
                return false
            }

            // copyOfRange(2, 5) hex-encodes the middle three bytes. For example, 03 0A 04 gives
            // "030a04", which is index 0.
            val curVer = ByteUtils.toHex(dkaVersionBytes.copyOfRange(2, dkaVersionBytes.size - 2))
            var curVerNum = appletVersions.indexOf(curVer)
            Logger2.debug(TAG, "current version = $curVer, current version num = $curVerNum")

            // An unknown version (index -1) or the last list entry skips the loop, and the method
            // still returns true.
            if (curVerNum < appletVersions.size - 1 && curVerNum != -1)
            {
                // step through every newer version in order
                while (curVerNum < appletVersions.size - 1)
                {
                    ++curVerNum
                    Logger2.debug(TAG, "update to version ${appletVersions[curVerNum]}")
                    val execResult = DownloadAppletExec(context).execute(appletVersions[curVerNum], false)
                    if (execResult != 0)
                    {
                        Logger2.error(TAG, "applet update failed, return false")
                        return false
                    }
                }
            }

            Logger2.debug(TAG, "Update applet successfully end")
            return true
        } else if("torderen" == typeProfile) {
            return updateDckApplet()
        }
        return false
    }

    fun updateDckApplet(): Boolean {
        // The torderen reply must be exactly 8 bytes; bytes 3 to 5 hold the version.
        val dkaVersionBytes = GetDataTask(context, TlvTags.torderenVersionTag()).readData(0x41)

        if (dkaVersionBytes == null || dkaVersionBytes.size != 8) {
            Logger2.error(TAG, "updateDck Failling to get DKA version, maybe the DKA is not installed ")
            return false
        }

        // copyOfRange(3, 6) gives three bytes, whose hex form is looked up in dkaVersions.
        val curVer = ByteUtils.toHex(dkaVersionBytes.copyOfRange(3, dkaVersionBytes.size - 2))
        var curVerNum = dkaVersions.indexOf(curVer)
        Logger2.debug(TAG, "updateDck current version = $curVer, current version num = $curVerNum")

        // Only a known version that is not the latest triggers the network update. Being current
        // or unknown returns false.
        return if (curVerNum < dkaVersions.size - 1 && curVerNum != -1) {
            Logger2.debug(TAG, "updateDck update version into")
            val isUpdateSuccess = UpdateAppletNetTask().execute()
            if (isUpdateSuccess) {
                Logger2.debug(TAG, "updateDck update Dck Success")
                true
            } else {
                Logger2.debug(TAG, "updateDck Dck fail")
                false
            }
        } else {
            Logger2.debug(TAG, "updateDck current already newest version")
            false
        }
    }

    companion object
    {
        private const val TAG = "UpdateAppletTask"
        // Ordered from oldest to newest, and the index comparison depends on this order.
        private val dkaVersions = listOf("010000", "010200")
        // Ordered from oldest to newest, and the update loop steps through it by index.
        val appletVersions = listOf("030a04", "030b01")
    }
}
