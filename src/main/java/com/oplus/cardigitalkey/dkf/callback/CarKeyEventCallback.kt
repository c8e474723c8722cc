/*
 * Wraps a client's IDigitalKeyEventCallback binder with the caller's name, app id and a key id. A
 * death recipient is linked to the binder and kept only if linking succeeds, so unlinking acts
 * only on a registered one. Identity covers name, app id and key id, so one app can hold a
 * separate entry for each key.
 */
package com.oplus.cardigitalkey.dkf.callback

import android.os.IBinder
import android.os.RemoteException
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.utils.Logger2
import java.util.NoSuchElementException
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback

class CarKeyEventCallback(
    val keyId: String,
    val callAppName: String,
    val appId: Int,
    val callback: IDigitalKeyEventCallback
) {
    companion object

    private var deathRecipient: IBinder.DeathRecipient? = null

    fun linkDeathRecipient(deathRecipient: CarKeyApiEventManager.EventCallbackDeathRecipient) {
        this.callback ?: return
        try {
            this.callback.asBinder().linkToDeath(deathRecipient, 0)
            // The recipient is stored only after a successful link. A RemoteException, thrown when
            // the process is already dead, leaves the field null.
            this.deathRecipient = deathRecipient
        } catch (e: RemoteException) {
            Logger2.logError("CarKeyEventCallback", "Unable to link deathRecipient for app id $callAppName")
        }
    }

    fun unlinkDeathRecipient() {
        if (deathRecipient != null) {
            try {
                // unlinkToDeath throws NoSuchElementException when the recipient is not
                // registered, and that case is only logged.
                this.callback.asBinder().unlinkToDeath(deathRecipient!!, 0)
            } catch (e: NoSuchElementException) {
                Logger2.logError("CarKeyEventCallback", "Unable to unlink deathRecipient for app id $callAppName")
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is CarKeyEventCallback) {
            return false
        }
        return this.callAppName == other.callAppName && this.appId == other.appId && this.keyId == other.keyId
    }

    override fun hashCode(): Int {
        // A plain sum, with no doubling. For example, name hash 10, appId 3 and
        // key hash 0 gives 13.
        var result = callAppName.hashCode()
        result += appId
        result += keyId.hashCode()
        return result
    }
}
