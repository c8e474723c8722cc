/*
 * Runs one car key pairing session by forwarding BLE messages, bond changes, HCE command APDUs,
 * pairing codes and bundles as events to a CarKeyPairingStateMachine, which runs on its own
 * HandlerThread. The state machine is created by the first BLE connection (mode 2) or the first
 * HCE command (mode 1). Most forwarded events restart one shared 60 second timeout. An HCE command
 * blocks its caller on a CountDownLatch until onCallbackDone stores a response, or
 * releaseStateMachine releases the latch. Failures and timeouts disconnect BLE, cancel the timer,
 * release the state machine and thread, then report a code through mResultCallback.onEnd.
 */
package app.carkey.flow

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.os.HandlerThread
import message.CarKeyMessageFormat
import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.processor.ApduProcessor
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyPairingStateMachine
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@SuppressLint("StaticFieldLeak")
class PairingFlow(context: Context,  endpoint: CarKeyEndpoint, flowResultCallback: BaseFlow.Callback) : BaseFlow(flowResultCallback) {
    /**
     * Read by the timeout task: when true, the timeout only logs and neither fails nor ends the
     * flow.
     */
    var finished = false
    /**
     * Holds a fresh one-count latch only while processHceCommand waits for a response; it is null
     * at other times.
     */
    private var latch: CountDownLatch? = null
    var stateMachine: CarKeyPairingStateMachine? = null
        private set
    var timeoutTask: TimerTask? = null
    var timer = Timer()
        private set
    var handlerThread: HandlerThread? = null
        private set
    /**
     * Passes the state machine's response from onCallbackDone to the waiting processHceCommand,
     * which clears it before each command.
     */
    private var result: ApduProcessor.ApduResponse? = null
    val endpoint: CarKeyEndpoint

    companion object {
        /**
         * Shared by all instances, and each construction overwrites it with the newest context.
         */
        private var appContext: Context? = null
    }

    init {
        appContext = context
        this.endpoint = endpoint
        // The thread is started here so a looper exists before any state machine is built. The
        // entry points recreate it if releaseStateMachine has cleared it.
        handlerThread = HandlerThread("OplusPairingFlow.StateMachines")
        handlerThread!!.start()
        Logger2.info("CarKeyPairingFlow", "start pairingTimer")
        startPairingTimer()
    }

    private fun resetLatch() {
        latch = CountDownLatch(1)
    }

    // (Re)starts the 60 second pairing timeout, replacing any pending one
    @Synchronized
    private fun startPairingTimer() {
        Logger2.info("CarKeyPairingFlow", "startPairingTimer")
        if (timeoutTask != null) {
            if (timeoutTask != null) {
                timeoutTask!!.cancel()
            }
            // A cancelled java.util.Timer cannot schedule again, so a new Timer replaces it.
            // Otherwise schedule would throw the IllegalStateException caught below.
            timer.cancel()
            timer = Timer()
            timeoutTask = null
        }
        timeoutTask = object : TimerTask() {
            public override fun run() {
                Logger2.info("CarKeyPairingFlow", "Pairing timer triggered, reset pairing task and exit")
                if (finished) {
                    Logger2.info("CarKeyPairingFlow", "Pairing timer triggered, pairing over")
                } else if (endpoint.status != "STATUS_INACTIVE_TRACKED" && endpoint.status != "STATUS_UNTRACKED") {
                    DigitalKeyStatistics.setPostInitCode("CODE_NO_VEHICLE_PRESENT")
                    failAndReset(21014)
                } else {
                    releaseStateMachine()
                    mResultCallback.onEnd(0)
                }
            }
        }
        try {
            timer.schedule(timeoutTask, 60000)
        } catch (e: IllegalStateException) {
            Logger2.error("CarKeyPairingFlow", "pairingTimer is error")
        }
    }


     /**
      * Waits at most 60000 ms and returns true only if the latch was counted down in time; an
      * interrupt counts as false.
      */
     private fun awaitLatch(): Boolean {
        try {
            return latch!!.await(60000, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            return false
        }
    }

    /**
     * The response must be non-null. With err 0, only result 3 fails the flow with 21012. With a
     * non-zero err, result 3 gives 21012, result 5 gives 21022, and other results only log. In
     * every case the response is stored and the latch released, so a blocked processHceCommand
     * returns.
     */
    fun onCallbackDone(response: ApduProcessor.ApduResponse?, err: Int) {
        if (err == 0) {
            if (response!!.result != null && response.result == 3) {
                failAndReset(21012)
                Logger2.error("CarKeyPairingFlow", "callbackDone fail, reset stateMachine")
            }
        } else {
            if (response!!.result != null && response.result == 3) {
                failAndReset(21012)
            } else if (response.result != null && response.result == 5) {
                failAndReset(21022)
            }
            Logger2.error("CarKeyPairingFlow", "callbackDone fail, but not reset stateMachine")
        }
        result = response
        if (latch != null) {
            latch!!.countDown()
        }
    }

    fun processBleConnected( device: BluetoothDevice) {
        // Only endpoints whose mPairingType is 2 handle connections.
        if (endpoint.mPairingType != 2) {
            Logger2.error("CarKeyPairingFlow", "processBleConnected $endpoint.mPairingType")
            return
        }
        endpoint.mDevice = device
        // Only the first connection builds the state machine; later ones just replace mDevice.
        if (stateMachine == null) {
            if (handlerThread == null) {
                handlerThread = HandlerThread("OplusPairingFlow.StateMachines")
                handlerThread!!.start()
            }
            stateMachine = CarKeyPairingStateMachine.Factory.create(2, this, handlerThread!!.looper)
            synchronized(stateMachine!!) {
                startPairingTimer()
                stateMachine?.sendEvent(1, 2)
            }
        }
    }

    fun processBleDkApdu( commandApdu: ByteArray) {
        if (stateMachine == null) {
            Logger2.error("CarKeyPairingFlow", "processBleDKApduInternal no StateMachine for device")
        }
        // Messages that fail to parse are dropped without touching the timer.
        val format: CarKeyMessageFormat = CarKeyMessageFormat.parse(commandApdu) ?: return
        Logger2.debug("CarKeyPairingFlow", "processBleDkApduInternal type is ${format.type.toInt()}")
        // Map the message type to the state machine event
        val type: Int
        // Maps message type to event, e.g. type 3 becomes event 10 and type 5 becomes event 9.
        // Type 4 and unknown types are dropped before the timer restarts.
        when (format.type.toInt()) {
            0 -> type = 6
            1 -> type = 7
            2 -> type = 8
            3 -> type = 10
            5 -> type = 9
            else -> return
        }
        Logger2.debug("CarKeyPairingFlow", "processBleDkApduInternal type is ${type}")
        if (stateMachine == null) {
            Logger2.error("CarKeyPairingFlow", "mStateMachine is null")
        }
        startPairingTimer()
        stateMachine?.sendApduEvent(type, 2, format.payload.toInt(), format.sessionData)
    }

    @SuppressLint("MissingPermission")
    fun processBleBondState(device: BluetoothDevice) {
        // A bond change restarts the timeout even when no state machine exists to receive it.
        startPairingTimer()
        stateMachine?.sendBondEvent(11, 2, device.bondState)
    }

    fun processHceCommand(commandApdu: ByteArray): ByteArray {
        if (stateMachine == null) {
            if (handlerThread == null) {
                handlerThread = HandlerThread("OplusPairingFlow.StateMachines")
                handlerThread!!.start()
            }
            // Reports 2001 through the callback before the HCE-mode state machine is created.
            mResultCallback.onEnd(2001)
            stateMachine = CarKeyPairingStateMachine.Factory.create(1, this, handlerThread!!.looper)
            synchronized(stateMachine!!) {
                startPairingTimer()
                stateMachine?.sendEvent(1, 1)
            }
        }
        // Clearing the old result and arming a new latch before sending the event keeps an earlier
        // command's response from being returned.
        result = null
        Logger2.info("CarKeyPairingFlow", "INCOMING_HCE_COMMAND ${ByteUtils.toHex(commandApdu)}")
        resetLatch()
        if (stateMachine != null) {
            synchronized(stateMachine!!) {
                startPairingTimer()
                stateMachine?.sendApduEvent(2, 1, 0, commandApdu)
            }
        }
        awaitLatch()
        latch = null
        // Falls back to the default response when nothing was stored, for example after a timeout
        // or a release that counted the latch down.
        return if (result == null) {
            ApduResponses.defaultResponse()
        } else result?.data!!
    }

    fun onPairingCode(code: Int) {
        // Pairing codes are accepted only in mode 1, and they are ignored while no state machine
        // exists.
        if (endpoint.mPairingType != 1) {
            return
        }
        if (stateMachine != null) {
            synchronized(stateMachine!!) {
                startPairingTimer()
                stateMachine?.sendEvent(3, code)
            }
        }
    }

    fun sendPairingBundle(bundle: Bundle) {
        if (endpoint.mPairingType != 1) {
            return
        }
        if (stateMachine != null) {
            synchronized(stateMachine!!) {
                startPairingTimer()
                stateMachine?.sendBundleEvent(5, bundle)
            }
        }
    }

    /**
     * Deinitializes the SE service before releasing the machine. It then quits the thread and
     * counts down any latch so a waiting processHceCommand stops early. Each step checks for null,
     * so repeated calls are harmless.
     */
    fun releaseStateMachine() {
        if (stateMachine != null) {
            synchronized(stateMachine!!) {
                if (stateMachine?.seService != null ) {
                    stateMachine?.seService!!.deInit()
                }
                if (stateMachine != null) {
                    stateMachine!!.release()
                }
                stateMachine = null
            }
        }
        if (handlerThread != null) {
            handlerThread!!.quitSafely()
            handlerThread = null
        }
        if (latch != null) {
            latch!!.countDown()
        }
    }

    fun failAndReset(err: Int) {
        Logger2.info("CarKeyPairingFlow", "Failed, reset state machine")
        // Teardown runs before onEnd, so the callback sees the flow already released.
        resetStateMachine()
        mResultCallback.onEnd(err)
    }

    /**
     * The teardown failAndReset does, without reporting a result.
     */
    fun resetStateMachine() {
        Logger2.info("CarKeyPairingFlow", "reset state machine")
        CarKeyBleManager.Companion.disconnect(endpoint.mDevice)
        // Locks the same monitor as the @Synchronized startPairingTimer, so cancellation and
        // rescheduling cannot interleave. The fresh Timer lets a later startPairingTimer schedule
        // again.
        synchronized(this) {
            timer.cancel()
            if (timeoutTask != null) {
                timeoutTask!!.cancel()
            }
            timeoutTask = null
            timer = Timer()
        }
        releaseStateMachine()
    }
}
