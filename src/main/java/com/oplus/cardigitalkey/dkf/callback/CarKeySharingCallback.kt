/*
 * Wraps a client's remote digital-key callback with the app id, mailbox id and caller name that
 * identify it. A death recipient is linked to the callback's binder and kept so it can later be
 * unlinked. Remote errors are reported to statistics before being passed to the client.
 */
package com.oplus.cardigitalkey.dkf.callback

import android.os.IBinder
import android.os.RemoteException
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.utils.Logger2
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback
import app.report.DigitalKeyStatistics

class CarKeySharingCallback(
    val appId: Int,
    val mMailboxId: String,
    val mCallAppName: String,
    val callback: IDigitalKeyCallback?
) {
    /**
     * Set only after linkToDeath succeeds, so unlinkDeathRecipient does nothing if linking failed
     * or was never called.
     */
    private var deathRecipient: IBinder.DeathRecipient? = null

    fun linkDeathRecipient(deathRecipient: CarKeyApiEventManager.ApiDeathRecipient2) {
        try {
            callback?.let {
                it.asBinder().linkToDeath(deathRecipient, 0)
                this.deathRecipient = deathRecipient
            }
        } catch (e: RemoteException) {
            Logger2.error(TAG, "Unable to link deathRecipient for app id $mCallAppName")
        }
    }

    fun unlinkDeathRecipient() {
        if (deathRecipient != null) {
            callback?.let {
                try {
                    it.asBinder().unlinkToDeath(deathRecipient!!, 0)
                } catch (e: NoSuchElementException) {
                    Logger2.error(TAG, "Unable to unlink deathRecipient for app id $mCallAppName")
                }
            }
        }
    }

    /**
     * Brand and OEM name come from the dialog found by mailbox id, or an empty string when no
     * dialog or endpoint exists.
     */
    fun notifyRemoteError(appId: Int) {
        DigitalKeyStatistics.ExceptionStatistics.reportException(
            AppUtil.getAppContext(),
            "ccc",
            "9",
            appId.toString(),
            CarKeySharingDialogManager.findDialogByMailboxId(mMailboxId)?.endpoint?.vehicleBrandId ?: "",
            CarKeySharingDialogManager.findDialogByMailboxId(mMailboxId)?.endpoint?.vehicleOemName ?: "",
            DigitalKeyStatistics.phase,
            DigitalKeyStatistics.stage,
            DigitalKeyStatistics.postInitCode
        )
        callback?.onRemoteError(appId)
    }

    /**
     * Ignores the callback itself, so two wrappers with the same caller, mailbox and app id are
     * equal even if their callbacks differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is CarKeySharingCallback &&
                mCallAppName == other.mCallAppName &&
                mMailboxId == other.mMailboxId &&
                appId == other.appId
    }

    override fun hashCode(): Int {
        // Sums the hashes of the same three fields that equals compares, so equal wrappers hash
        // alike.
        return mCallAppName.hashCode() + mMailboxId.hashCode() + appId.hashCode()
    }

    companion object {
        private const val TAG = "CarKeySharingCallback"
    }
}
