/*
 * Runs one fixed script asset through TmsSemsManager.g and blocks until the callback reports a
 * result, which execute then returns. The status returned by g is only logged.
 */
package apdu.exec

import android.content.Context
import android.util.Log
import com.oplus.cardigitalkey.utils.AssetReader
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.tms.sems.TmsSemsManager
import com.tms.sems.a_2
import java.io.IOException
import java.util.concurrent.Semaphore

internal class DownloadTmsAppletExec(private val context: Context) {
    var scriptResult = 0
    private var complete = false
    /**
     * The semaphore starts with zero permits, so the acquire in execute waits until the callback
     * calls release.
     */
    val semaphore = Semaphore(0, true)
    @Throws(IOException::class, InterruptedException::class)
    fun execute(reset: Boolean): Int {
        complete = false
        var jsonFile: String
        Log.i("DownloadTmsAppletExec", "execute enter, +  reset?: $reset; chipset: ${ConfigUtil.chipsetType()}; version: reload_dka_cap_V1.2.2.txt")
        jsonFile = AssetReader.readAssetText(context, "reload_dka_cap_V1.2.2.txt").toString()
        val status = TmsSemsManager.g(context, jsonFile!!, object : a_2 {
            override fun a(result: Int) {
                scriptResult = result
                Log.e("DownloadTmsAppletExec", "onSemsScriptExecComplete: result  = " + scriptResult)
                semaphore.release()
            }
        })
        semaphore.acquire()
        Log.e("DownloadTmsAppletExec", "onSemsScriptExecComplete: status  = $status")
        return scriptResult
    }
}
