/*
 * Publishes the newest Bluetooth transceiver through a shared flow that replays one value, and
 * wraps each transceiver it hands out so that its sends and message collections run under tracked
 * jobs. Each suspending path goes through safeCall, which records the caller's Job in a shared
 * set. When the link drops, dispose can then end all of those jobs at once. GATT write callbacks
 * and incoming data segments are forwarded to the transceiver that was emitted last.
 */
package com.oplus.cardigitalkey.torderen.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.torderen.core.getWorkScope
import com.oplus.cardigitalkey.torderen.task.ApiException
import com.oplus.cardigitalkey.utils.Logger2

import kotlin.collections.lastOrNull
import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

class JobMutableSharedFlow : SharedFlow<BluetoothDataChannel>, DisposableHandle {

    companion object {
        private const val TAG = "JobMutableSharedFlow"
    }

    /**
     * The replay cache holds at most the latest transceiver, which the callbacks and dispose read
     * directly.
     */
    private val transceivers: MutableSharedFlow<BluetoothDeviceTransceiver> =
        MutableSharedFlow(replay = 1)

    /**
     * Jobs of coroutines currently inside safeCall; every access is synchronized on this set.
     */
    private val messages = HashSet<Job>()

    /**
     * The Job is removed in finally, so it leaves the set on return, on failure and on
     * cancellation alike; a context without a Job is simply not tracked.
     */
    private suspend fun <R> safeCall(block: suspend () -> R): R {
        val job = coroutineContext[Job]
        synchronized(messages) {
            job?.also { messages.add(it) }
        }
        try {
            return block()
        } finally {
            synchronized(messages) {
                job?.also { messages.remove(it) }
            }
        }
    }

    override val replayCache: List<BluetoothDataChannel>
        get() = transceivers.replayCache

    internal fun updateTransceiver(transceiver: BluetoothDeviceTransceiver): Boolean {
        Logger2.debug(TAG, "updateBluetoothDeviceTransceiver")
        // Returns whether the shared flow accepted the transceiver without suspending.
        return transceivers.tryEmit(transceiver)
    }

    /**
     * The replay cache is reset after the old transceiver is disposed, so a later first() waits
     * for a new transceiver instead of reusing the dead one.
     */
    override fun dispose() {
        Logger2.debug(TAG, "JobMutableSharedFlow dispose ${messages.size} job")
        transceivers.replayCache.lastOrNull()?.dispose()
        transceivers.resetReplayCache()
        synchronized(messages) {
            messages.forEach {
                if (it is CompletableJob) {
                    // CompletableJobs are failed with ApiException(30002), and all other jobs are
                    // cancelled with the same code.
                    it.completeExceptionally(ApiException(30002))
                } else {
                    it.cancel(
                        BluetoothCancellationException(
                            30002,
                            "Bluetooth is disconnected"
                        )
                    )
                }
            }
            messages.clear()
        }
    }

    /**
     * Collecting a shared flow never completes normally, so this returns only by exception, for
     * example when dispose ends the tracked job.
     */
    override suspend fun collect(collector: FlowCollector<BluetoothDataChannel>): Nothing {
        safeCall {
            transceivers.collect(TransceiverCollector(collector, this@JobMutableSharedFlow))
        }
    }

    fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        transceivers.replayCache.lastOrNull()?.onCharacteristicWrite(gatt, characteristic, status)
    }

    fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int
    ) {
        transceivers.replayCache.lastOrNull()?.onDescriptorWrite(gatt, descriptor, status)
    }

    fun receiveDataSegment(dataSegment: ByteArray) {
        // Runs in a separate coroutine because first() suspends until a transceiver has been
        // emitted, so a segment that arrives early is handled once one exists.
        getWorkScope().launch {
            Logger2.debug(TAG, "receiveDataSegment: ${dataSegment.toHexString()}")
            val transceiver = transceivers.first()
            transceiver.handleReceivedData(dataSegment)
        }
    }

    /**
     * Wraps every transceiver emitted upstream before passing it to the downstream collector.
     */
    private class TransceiverCollector(
        private val collector: FlowCollector<BluetoothDataChannel>,
        private val owner: JobMutableSharedFlow
    ) : FlowCollector<BluetoothDeviceTransceiver> {
        override suspend fun emit(value: BluetoothDeviceTransceiver) {
            Logger2.debug(TAG, "collect bluetoothDeviceTransceiver")
            collector.emit(owner.JobBluetoothDeviceTransceiver(value))
        }
    }

    /**
     * An inner class, so its calls can reach the owner's safeCall and job set.
     */
    private inner class JobBluetoothDeviceTransceiver(
        private val bluetoothDeviceTransceiver: BluetoothDataChannel
    ) : BluetoothDataChannel {
        override fun observeMessages(vararg types: Int): Flow<BluetoothDataTransferMessage> = flow {
            val other = bluetoothDeviceTransceiver.observeMessages(*types)
            // 跟踪接收消息的协程，蓝牙断开时在 dispose 中结束
            safeCall { other.collect(this) }
        }

        override val device: BluetoothDevice
            get() = bluetoothDeviceTransceiver.device

        override suspend fun sendMessage(message: BluetoothDataTransferMessage): Boolean {
            return safeCall { bluetoothDeviceTransceiver.sendMessage(message) }
        }
    }
}
