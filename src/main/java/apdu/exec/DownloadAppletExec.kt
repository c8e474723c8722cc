/*
 * Runs a chipset-specific applet install or factory-reset script from assets and waits
 * synchronously for its completion callback. execute picks the script, strips its whitespace and
 * starts it with this instance as the callback. It then blocks on a one-permit semaphore that the
 * callback a releases. The callback writes semsResult and semsComplete, and execute reads them
 * after the wait. deInit returns the permit, so the next execute starts with one available.
 */
package apdu.exec

import android.content.Context
import com.ralvelor.sems.SemsException
import com.ralvelor.sems.a_2
import com.ralvelor.sems.b_2
import com.oplus.cardigitalkey.utils.AssetReader
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.ConfigUtil.CHIPSET_TYPE
import com.oplus.cardigitalkey.utils.Logger2
import java.io.IOException
import java.util.concurrent.Semaphore
import java.util.regex.Pattern

internal class DownloadAppletExec(private val context: Context) : a_2 {
    /**
     * Starts with one permit: execute takes it first, so its second acquire waits until a or
     * deInit releases one.
     */
    private val semaphore = Semaphore(1, true)
    private var semsResult = 0
    private var semsComplete = false

    private fun normalizeScript(script: String?): String {
        var s = ""
        if (script != null) {
            // The alternation removes every whitespace run; for example "00 A4\n04" becomes
            // "00A404". Null input yields an empty string.
            val p = Pattern.compile("\\s*|\t|\r|\n")
            val m = p.matcher(script)
            s = m.replaceAll("")
        }
        return s
    }
    override fun a(semsResult: Int) {
        // Only a result of zero counts as success; the raw code is kept and becomes execute's
        // return value.
        semsComplete = semsResult == 0
        this.semsResult = semsResult
        Logger2.debug(
            "DownloadAppletExec",
            "onSemsComplete, semsResult ==== $semsResult, result == ${if (semsComplete) "success" else "fail"}"
        )
        semaphore.release()
    }

    fun deInit() {
        semaphore.release()
        Logger2.debug("DownloadAppletExec", "DownloadAppletExec deInit success.")
    }

    /**
     * 下载必要的applet到SE固件之中。
     * @param version CCC SEMS脚本版本号，包括030a04和030b01
     * @param reset 是否擦除SE卡
     * @return 返回结果，0成功，非0失败, 15其他错误。
     */
    fun execute(version: String, reset: Boolean): Int {
        var installCccSuccess = false
        semsComplete = false
        Logger2.debug("DownloadAppletExec",
            "execute enter, version: $version; reset?: $reset; chipset: ${ConfigUtil.chipsetType()}")
        try {
            var jsonFile: String
            val sems = b_2.c(context)
            if (version == "030a04") {
                if (ConfigUtil.chipsetType() === CHIPSET_TYPE.NXP_SN100) {
                    jsonFile = AssetReader.readAssetText(context, "5FG_CCC_DK_load_3.10.4.1_1.0.txt") ?: return 15
                } else {
                    jsonFile = AssetReader.readAssetText(context, "5X4_CCC_DK_load_3.10.4.1_1.0.txt") ?: return 15
                }
            } else if (version == "030b01") {
                if (ConfigUtil.chipsetType() === CHIPSET_TYPE.NXP_SN100) {
                    jsonFile = AssetReader.readAssetText(context, "5FG_CCC_DK_load_3.11.1.1_1.0.txt") ?: return 15
                } else {
                    jsonFile = AssetReader.readAssetText(context, "5X4_CCC_DK_load_3.11.1.1_1.0.txt") ?: return 15
                }
            } else {
                Logger2.error("DownloadAppletExec", "ccc sems version: $version is not available")
                return 15
            }
            // The version must still be valid and its install script readable, because the
            // factory-reset script only replaces it afterwards.
            if (reset) {
                Logger2.error("DownloadAppletExec", "Reset SE chipSet")
                if (ConfigUtil.chipsetType() === CHIPSET_TYPE.NXP_SN100) {
                    jsonFile = AssetReader.readAssetText(context, "5FG_factory_reset_1.1.txt") ?: return 15
                } else {
                    jsonFile = AssetReader.readAssetText(context, "5X4_factory_reset_1.1.txt") ?: return 15
                }
            }
            jsonFile = normalizeScript(jsonFile)

            Logger2.debug("DownloadAppletExec", "install_ccc_script ====== $jsonFile")
            val installCccStartResult = sems.a(jsonFile, "result_install_ccc.txt", this)
            installCccSuccess = installCccStartResult == 0
            Logger2.debug(
                "DownloadAppletExec",
                "install_ccc_start_result ==== $installCccStartResult, start_success === $installCccSuccess"
            )
            // Consumes the initial permit so that the acquire after the try block waits until the
            // completion callback releases one.
            semaphore.acquire()
        } catch (e: SemsException) {
            e.printStackTrace()
            return 15
        } catch (e: IOException) {
            e.printStackTrace()
            return 15
        }
        semaphore.acquire()
        // Releases the permit just taken, restoring one permit for the next call.
        deInit()
        Logger2.debug(
            "DownloadAppletExec",
            "install_ccc_start_result ==== $semsResult, semsComplete: $semsComplete"
        )
        return semsResult
    }
}
