/*
 * Sits between the service and an app's remote event callback for one API call. Each event method
 * logs the API name and a per-instance id, then forwards the event through invokeCallback.
 * invokeCallback skips the call once the remote binder is dead and logs remote failures instead of
 * throwing them. The wrapper registers itself as death recipient when it is built; when the remote
 * process dies it unlinks itself, while asBinder keeps returning the remote binder.
 */
package com.oplus.cardigitalkey.dkf.callback

import android.os.DeadObjectException
import android.os.IBinder
import android.os.RemoteException
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicInteger
import org.solrafen.android.ccc.digitalkey.IDigitalKeyEventCallback

class DigitalKeyEventCallbackWrapper(
    private val apiMethodName: String,
    private var callback: IDigitalKeyEventCallback,
) : IDigitalKeyEventCallback, IBinder.DeathRecipient {
    companion object {
        private const val TAG = "DigitalKeyEventCallbackWrapper"
        /**
         * Shared by all instances. incrementAndGet makes the first wrapper's id 1 and keeps ids
         * distinct across threads, so log lines from overlapping calls can be told apart.
         */
        private val idCounter = AtomicInteger(0)
    }

    private val id: Int
    /**
     * Taken from the callback when the wrapper is built and never reassigned, so the liveness
     * check and asBinder still refer to the remote binder after callback changes in unlinkDeath.
     */
    private val binder: IBinder

    init {
        id = idCounter.incrementAndGet()
        binder = callback.asBinder()
        // linkToDeath throws RemoteException if the remote process is already dead, so in that
        // case the constructor throws instead of producing an unlinked wrapper.
        binder.linkToDeath(this, 0)
        Logger2.logDebug(TAG, "execute $apiMethodName (id: $id)")
    }

    private fun invokeCallback(block: IDigitalKeyEventCallback.() -> Unit) {
        // Read into a local once, so a reassignment by unlinkDeath cannot change the target
        // between the liveness check and the call.
        val targetCallback = callback
        // 检查Binder是否仍然存活
        if (binder.isBinderAlive) {
            try {
                // Inside block, this is the target callback. Unqualified calls in each override
                // therefore go to the remote callback and not back into the wrapper, and the
                // wrapper's own fields are reached through this@DigitalKeyEventCallbackWrapper.
                targetCallback.block()
            } catch (e: DeadObjectException) {
                // DeadObjectException extends RemoteException and must be caught first. In either
                // case the event is logged and dropped, and the caller is not told.
                Logger2.error(TAG, "error (id: $id)", e)
            } catch (e: RemoteException) {
                Logger2.error(TAG, "error (id: $id)", e)
            }
        }
    }

    override fun asBinder(): IBinder {
        // Returns the remote callback's binder rather than creating one, so the wrapper shares the
        // remote callback's binder identity.
        return binder
    }

    /**
     * Called when the process hosting the remote callback dies. After this, invokeCallback skips
     * every event because isBinderAlive is false.
     */
    override fun binderDied() {
        unlinkDeath()
    }


    /**
     * Every event override has this shape: the log line and the forward both sit inside
     * invokeCallback, so nothing is logged for events that arrive after the binder has died.
     */
    override fun onProprietaryDataChangedInternal() {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onProprietaryDataChangedInternal"
            )
            onProprietaryDataChangedInternal()
        }
    }

    override fun onSendRekCmdInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSendRekCmdInternal $status"
            )
            onSendRekCmdInternal(status)
        }
    }

    override fun onSendThroughCmdInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSendThroughCmdInternal $status"
            )
            onSendThroughCmdInternal(status)
        }
    }

    override fun onSetNewVehiclePolicyInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSetNewVehiclePolicyInternal $status"
            )
            onSetNewVehiclePolicyInternal(status)
        }
    }

    override fun onSetPreferredInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSetPreferredInternal: $status"
            )
            onSetPreferredInternal(status)
        }
    }

    override fun onSetRkeAuthConfigInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSetRkeAuthConfigInternal $status"
            )
            onSetRkeAuthConfigInternal(status)
        }
    }


    override fun onSetUaPolicyInternal(status: Int) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onSetUaPolicyInternal $status"
            )
            onSetUaPolicyInternal(status)
        }
    }

    /**
     * A null status is logged and forwarded unchanged.
     */
    override fun onStatusChangedInternal(status: String?) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onStatusChangedInternal: $status"
            )
            onStatusChangedInternal(status)
        }
    }

    override fun onUserAuthenticationPolicyChangedInternal(userAuthPolicy: String?) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onUserAuthenticationPolicyChangedInternal $userAuthPolicy"
            )
            onUserAuthenticationPolicyChangedInternal(userAuthPolicy)
        }
    }

    override fun onVehicleConnectionStatusUpdated(isConnected: Boolean) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onVehicleConnectionStatusUpdated $isConnected"
            )
            onVehicleConnectionStatusUpdated(isConnected)
        }
    }

    /**
     * The whole payload is logged as hex before it is forwarded; null is passed to the remote
     * callback as is.
     */
    override fun onVehicleNotificationReceivedInternal(vehicleNotification: ByteArray?) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onVehicleNotificationReceivedInternal: ${
                    ByteUtils.toHex(vehicleNotification)
                }"
            )
            onVehicleNotificationReceivedInternal(vehicleNotification)
        }
    }

    override fun onVehicleOemAppMessageReceived(message: ByteArray?) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onVehicleOemAppMessageReceived ${
                    ByteUtils.toHex(message)
                }"
            )
            onVehicleOemAppMessageReceived(message)
        }
    }

    override fun onWccChanged(wcc: String?) {
        invokeCallback {
            Logger2.logDebug(
                TAG,
                "${this@DigitalKeyEventCallbackWrapper.apiMethodName} (id: ${this@DigitalKeyEventCallbackWrapper.id}) onWccChanged $wcc"
            )
            onWccChanged(wcc)
        }
    }

    /**
     * Afterwards callback refers to the wrapper itself, which drops the reference to the remote
     * callback object. A later event would reach the wrapper's own method, whose invokeCallback
     * then stops at the dead-binder check.
     */
    private fun unlinkDeath() {
        Logger2.logError(TAG, "unlinkToDeath callback $apiMethodName (id: $id)")
        try {
            // Throws NoSuchElementException if this recipient is not registered on the binder;
            // this is caught and logged, and the callback is still reassigned.
            binder.unlinkToDeath(this, 0)
        } catch (e: NoSuchElementException) {
            Logger2.logError(TAG, "Unable to unlink deathRecipient")
        }
        // 清空引用
        callback = this
    }
}
