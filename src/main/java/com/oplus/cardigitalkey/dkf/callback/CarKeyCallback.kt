/*
 * Wraps a client's IDigitalKeyCallback binder with the caller's name and app id.
 * linkDeathRecipient registers a death recipient on the binder and keeps it only if linking
 * succeeds, which unlinkDeathRecipient checks. notifyRemoteError reports an exception using the
 * shared DigitalKeyStatistics phase and stage, then marks pairing ended and forwards the code to
 * the client. The session and endpoint id are set from outside and feed that report.
 */
package com.oplus.cardigitalkey.dkf.callback

import android.os.IBinder
import android.os.RemoteException
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.Logger2
import java.util.NoSuchElementException
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback

class CarKeyCallback(
    val callAppName: String,
    val appId: Int,
    val callback: IDigitalKeyCallback
) {
    companion object

    private var deathRecipient: IBinder.DeathRecipient? = null
    var pairingSession: String? = null
    var pairingCommand: String? = null
    /**
     * When this is null or empty, the endpoint lookup is skipped and the report carries an empty
     * OEM name. An id with no matching endpoint has the same result.
     */
    var endpointId: String? = null

    fun linkDeathRecipient(deathRecipient: CarKeyApiEventManager.CallbackDeathRecipient) {
        this.callback ?: return
        try {
            // linkToDeath throws RemoteException when the binder's process is already dead, and
            // the deathRecipient field then stays null.
            this.callback.asBinder().linkToDeath(deathRecipient, 0)
            this.deathRecipient = deathRecipient
        } catch (e: RemoteException) {
            Logger2.logError("CarKeyCallback", "Unable to link deathRecipient for app id $callAppName")
        }
    }

    fun notifyRemoteError(errorCode: Int) {
        var vehicleOemName = ""
        if (!endpointId.isNullOrEmpty()) {
            val endpoint = CarKeyEndpointManager.findEndpoint(endpointId!!)
            vehicleOemName = endpoint?.vehicleOemName ?: ""
        }
        DigitalKeyStatistics.ExceptionStatistics.reportException(
            AppUtil.getAppContext(),
            "ccc",
            appId.toString(),
            errorCode.toString(),
            pairingSession,
            vehicleOemName,
            DigitalKeyStatistics.phase,
            DigitalKeyStatistics.stage,
            DigitalKeyStatistics.postInitCode
        )
        // These are set after the report, so the report carries the phase and stage that were in
        // effect when the error came.
        DigitalKeyStatistics.phase = "PHASE_PAIRING_END"
        DigitalKeyStatistics.stage = "COMMAND_PAIRING_END"

        this.callback?.onRemoteError(errorCode)
    }

    fun unlinkDeathRecipient() {
        if (deathRecipient != null) {
            try {
                this.callback.asBinder().unlinkToDeath(deathRecipient!!, 0)
            } catch (e: NoSuchElementException) {
                Logger2.logError("CarKeyCallback", "Unable to unlink deathRecipient for app id $callAppName")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is CarKeyCallback) {
            return false
        }
        // The binder and pairing fields are not compared, so two wrappers with the same app name
        // and id count as one.
        return this.callAppName == other.callAppName && this.appId == other.appId
    }

    override fun hashCode(): Int {
        var result = callAppName.hashCode()
        // Combines only the app name and app id, the same fields equals compares, wrapping on Int
        // overflow.
        result = 31 * result + appId
        return result
    }
}
