/*
 * Forwards vehicle digital-key events from VehicleEventListener callbacks to a remote
 * IVehicleStatusListener reached through the given binder. Each event is sent on the task work
 * scope rather than the calling thread. The object links itself to the binder's death when it is
 * built. When the binder dies, binderDied calls dispose, which releases every stored
 * DisposableHandle and unlinks. Handles offered after the binder has died are disposed at once
 * instead of being stored.
 */
package com.oplus.cardigitalkey.torderen

import android.os.IBinder
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.core.getTaskWorkScope
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.launch
import org.torderen.android.digitalkey.IVehicleStatusListener
import org.torderen.android.digitalkey.VehicleEventListener

class VehicleStatusListenerImpl(
    private val binder: IBinder,
) : VehicleEventListener, IBinder.DeathRecipient, DisposableHandle {

    companion object {
        private const val TAG = "VehicleStatusListenerImpl"
    }

    /**
     * The proxy is built on the first forwarded event, not in the constructor. Kotlin's default
     * lazy is synchronized, so concurrent first calls share one proxy.
     */
    private val listenerLazy = lazy {
        IVehicleStatusListener.Stub.asInterface(binder)
    }

    private val listener: IVehicleStatusListener
        get() = listenerLazy.value


    /**
     * Written from binderDied on a binder thread while handles may be added from other threads.
     * The copy-on-write set ignores duplicate handles; dispose and addDisposableHandle share its lock.
     */
    private val disposableHandles = CopyOnWriteArraySet<DisposableHandle>()

    init {
        // Android's linkToDeath throws RemoteException if the remote process is already dead, so
        // construction fails for a dead binder.
        binder.linkToDeath(this, 0)
    }

    // Runs the block on the task scope only while the remote binder is alive; failures are logged.
    private fun safeCall(block: () -> Unit) {
        if (binder.isBinderAlive) {
            // Liveness is checked on the caller's thread before the launch, so the binder can
            // still die before the block runs. The resulting remote-call exception is caught by
            // runCatching and logged.
            getTaskWorkScope().launch {
                runCatching(block = block).onFailure { it: Throwable ->
                    Logger2.error(TAG, "safeCall failure", it)
                }
            }
        } else {
            Logger2.debug(TAG, "safeCall isBinderAlive false")
        }
    }

    override fun dispose() {
        // Takes and clears the handles under the lock, then disposes them outside it (a handle
        // takes its observable's lock), so every handle registered so far is released.
        val handles = synchronized(disposableHandles) {
            // Clearing inside the lock means a second dispose, for example binderDied followed by
            // an explicit call, finds no handles to dispose again.
            disposableHandles.toList().also { disposableHandles.clear() }
        }
        handles.forEach { it.dispose() }
        binder.unlinkToDeath(this, 0)
    }

    override fun binderDied() {
        Logger2.debug(TAG, "binderDied ${hashCode()}")
        dispose()
    }

    fun addDisposableHandle(disposableHandle: DisposableHandle) {
        Logger2.debug(TAG, "addDisposableHandle: ${binder.isBinderAlive}")
        synchronized(disposableHandles) {
            // The liveness check and the add share the lock that dispose uses for its snapshot. A
            // handle added before binderDied takes that snapshot is therefore disposed with the
            // others.
            if (binder.isBinderAlive) {
                disposableHandles.add(disposableHandle)
                return
            }
        }
        // Runs outside the lock, so a handle that takes its own observable's lock cannot block
        // dispose.
        disposableHandle.dispose()
    }

    /**
     * Every callback below follows the same pattern: it passes its arguments unchanged to the
     * remote listener inside safeCall.
     */
    override fun onBleAuthStatusChange(keyId: ByteArray, status: Int) {
        safeCall {
            Logger2.debug(TAG, "onBleAuthStatusChange  ${ByteUtils.toHex(keyId)} : $status")
            listener.onBleAuthStatusChange(keyId, status)
        }
    }

    override fun onConnectionStateChange(keyId: ByteArray, status: Boolean) {
        safeCall {
            Logger2.debug(TAG, "onConnectionStateChange: $status")
            listener.onConnectionStateChange(keyId, status)
        }
    }

    override fun onConsecutiveRkeConfirmation(
        keyId: ByteArray,
        functionId: Int,
        actionId: Int,
        statusId: Int,
        proprietaryData: ByteArray?
    ) {
        safeCall {
            Logger2.debug(TAG, "onConsecutiveRkeConfirmation: $functionId $actionId $statusId")
            // proprietaryData may be null and is forwarded as is.
            listener.onConsecutiveRkeConfirmation(keyId, functionId, actionId, statusId, proprietaryData)
        }
    }

    override fun onCustomEvent(keyId: ByteArray, event: ByteArray) {
        safeCall {
            Logger2.debug(TAG, "onCustomEvent event = ${event.toHexString()}")
            listener.onCustomEvent(keyId, event)
        }
    }

    override fun onExecutionStatus(keyId: ByteArray, functionId: Int, actionId: Int, statusId: Int) {
        safeCall {
            Logger2.debug(TAG, "onExecutionStatus: $functionId $actionId $statusId")
            listener.onExecutionStatus(keyId, functionId, actionId, statusId)
        }
    }

    override fun onFunctionStatus(keyId: ByteArray, entityId: Int, statusId: Int) {
        safeCall {
            Logger2.debug(TAG, "onFunctionStatus: $entityId $statusId")
            listener.onFunctionStatus(keyId, entityId, statusId)
        }
    }

}
