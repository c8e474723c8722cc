/*
 * Switches a target applet on or off through a secure-element channel that the base class opens to
 * the provider applet. It returns true only when the executor reports result 0. Each call builds a
 * fresh ActivateAidExec from the inherited callback and channel. activate calls deInit on every
 * path, while deactivate calls it only once initialization has succeeded.
 */
package app.cardkey.task

import android.content.Context
import apdu.exec.ActivateAidExec
import apdu.exec.DkaExecutor.ExecuteResult
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.provider.Scp03Executors.Scp03Sender

class ActivationTask : BasicOmaTask {

    companion object {
        const val TAG = "ActivatedDeactTask"
    }

    private val appletId2: ByteArray

    /**
     * The base class is bound to the provider applet id rather than to appletId; appletId only
     * names the applet whose state is switched.
     */
    constructor(
        appletId: ByteArray,
        context: Context,
        callback: Scp03Sender?
    ) : super(
        context,
        callback,
        TlvTags.getCarkeyProviderAppletId()
    ) {
        this.appletId2 = appletId
    }

    fun activate(): Boolean {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            deInit()
            return false
        }
        Logger2.debug(TAG, "try to activate appletId: ${ByteUtils.toHex(appletId2)}")
        val activateAidExec = ActivateAidExec(
            callback, channel
        )
        val executeResult: ExecuteResult = activateAidExec.activateAidOn(appletId2)
        Logger2.debug(TAG, "executeResult: $executeResult")
        // Any nonzero result counts as failure, and the channel is still released before returning
        // false.
        if (executeResult.result != 0) {
            deInit()
            return false
        }
        deInit()
        return true
    }

    fun deactivate(): Boolean {
        if (!isInitialized) {
            Logger2.error(TAG, "Init Failed")
            return false
        }
        Logger2.error(TAG, "try to deActivate appletId: ${ByteUtils.toHex(appletId2)}")
        val activateAidExec = ActivateAidExec(
            callback, channel
        )
        val executeResult: ExecuteResult = activateAidExec.activateAidOff(appletId2)
        Logger2.debug(TAG, "executeResult: $executeResult")
        if (executeResult.result != 0) {
            deInit()
            return false
        }
        deInit()
        return true
    }
}
