/*
 * Routes one session's vehicle events to at most one listener per digital key, using the key id as
 * hex text to find it. Registration stores listeners in a lock-guarded map. Registering again for
 * the same key disposes the listener it replaces. The returned handle removes the entry only while
 * it still maps to that same listener. Each notify method looks up the listener under the lock and
 * calls it after the lock is released, or logs an error when none is registered.
 */
package com.oplus.cardigitalkey.torderen.ble.rke

import com.oplus.cardigitalkey.torderen.VehicleStatusListenerImpl
import com.oplus.cardigitalkey.torderen.core.Session2
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import kotlinx.coroutines.DisposableHandle
import org.torderen.android.digitalkey.VehicleEventListener

internal class VehicleStatusObservableImpl(val session: Session2) : IVehicleStatusObservable {

    /**
     * Keys are hex strings because a ByteArray compares and hashes by identity, so two arrays with
     * equal bytes would never find the same entry.
     */
    private val vehicleStatusListeners = hashMapOf<String, VehicleStatusListenerImpl>()

    @OptIn(ExperimentalStdlibApi::class)
    private fun keyIdToString(keyId: ByteArray): String {
        // Bytes 0x0A, 0xFF become "0aff", so equal key ids always produce equal map keys.
        return keyId.toHexString()
    }

    private fun findListener(keyId: ByteArray): VehicleEventListener? {
        val keyObj = keyIdToString(keyId)
        // Only the lookup is locked. A listener removed just after this returns can still receive
        // the event being delivered.
        synchronized(vehicleStatusListeners) {
            return vehicleStatusListeners[keyObj]
        }
    }

    override fun registerListener(
        keyId: ByteArray,
        vehicleStatusListener: VehicleStatusListenerImpl
    ): DisposableHandle {
        val keyObj = keyIdToString(keyId)
        Logger2.debug(
            "VehicleStatusObservable",
            "addVehicleStatusListener: ${session.packageName} $keyObj => ${vehicleStatusListener.hashCode()}"
        )
        synchronized(vehicleStatusListeners) {
            // put returns the previous listener for this key, if any, and that listener is
            // disposed while the lock is still held.
            vehicleStatusListeners.put(keyObj, vehicleStatusListener)?.dispose()
        }
        return DisposableHandle {
            synchronized(vehicleStatusListeners) {
                Logger2.debug(
                    "VehicleStatusObservable",
                    "removeVehicleStatusListener: ${session.packageName} $keyObj => ${vehicleStatusListener.hashCode()}"
                )
                // The two-argument remove deletes only if the key still maps to this listener. A
                // handle from an older registration therefore leaves a newer listener in place,
                // and disposing a handle twice removes nothing the second time.
                vehicleStatusListeners.remove(keyObj, vehicleStatusListener)
            }
        }
    }

    override fun notifyCustomEvent(keyId: ByteArray, event: ByteArray) {
        Logger2.error(
            "VehicleStatusObservable",
            "notifyCustomEvent: keyId: ${ByteUtils.toHex(keyId)} event: ${
                ByteUtils.toHex(
                    event
                )
            } "
        )
        // The error branch runs only when no listener is found, since the call itself yields a
        // non-null Unit.
        findListener(keyId)?.onCustomEvent(keyId, event)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyCustomEvent ${session.packageName} vehicleStatusListener is null"
                )
            }
    }

    override fun notifyFunctionStatus(keyId: ByteArray, function: Int, status: Int) {
        findListener(keyId)?.onFunctionStatus(keyId, function, status)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyFunctionStatus ${session.packageName} vehicleStatusListener is null"
                )
            }
    }

    override fun notifyBleAuthStatusChange(keyId: ByteArray, status: Int) {
        // Here the missing-listener case returns early, so the debug log below is written only
        // when a listener exists.
        val listener = findListener(keyId)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyBleAuthStatusChange ${session.packageName} vehicleStatusListener is null"
                )
                return
            }
        Logger2.debug(
            "VehicleStatusObservable",
            "notifyBleAuthStatusChange: ${session.packageName} status: $status keyId: ${
                keyIdToString(
                    keyId
                )
            }"
        )
        listener.onBleAuthStatusChange(keyId, status)
    }

    override fun notifyExecutionStatus(
        keyId: ByteArray,
        status: Int,
        stage: Int,
        result: Int
    ) {
        findListener(keyId)?.onExecutionStatus(keyId, status, stage, result)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyExecutionStatus ${session.packageName} vehicleStatusListener is null"
                )
            }
    }

    override fun notifyConnectionStateChange(keyId: ByteArray, status: Boolean) {
        Logger2.debug(
            "VehicleStatusObservable",
            "notifyConnectionStateChange: ${session.packageName} status: $status keyId: ${
                keyIdToString(
                    keyId
                )
            }"
        )
        findListener(keyId)?.onConnectionStateChange(keyId, status)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyConnectionStateChange ${session.packageName} vehicleStatusListener is null"
                )
            }
    }

    override fun notifyConsecutiveRkeConfirmation(
        keyId: ByteArray,
        counter: Int,
        maxCount: Int,
        status: Int,
        state: ByteArray?
    ) {
        // A null state is passed to the listener unchanged.
        findListener(keyId)?.onConsecutiveRkeConfirmation(keyId, counter, maxCount, status, state)
            ?: run {
                Logger2.error(
                    "VehicleStatusObservable",
                    "notifyConsecutiveRkeConfirmation ${session.packageName} vehicleStatusListener is null"
                )
            }
    }

    override fun dispose() {
        // Entries are dropped without calling dispose on the listeners, unlike replacement in
        // registerListener.
        synchronized(vehicleStatusListeners) {
            vehicleStatusListeners.clear()
        }
    }

    override fun removeKey(keyId: ByteArray) {
        synchronized(vehicleStatusListeners) {
            Logger2.debug(
                "VehicleStatusObservable",
                "vehicleStatusListeners size: ${vehicleStatusListeners.size} keyId: ${ByteUtils.toHex(keyId)}"
            )
            // Removes whichever listener is stored for this key, so any handle still held for it
            // later finds nothing to remove.
            vehicleStatusListeners.remove(keyIdToString(keyId))
        }
    }
}
