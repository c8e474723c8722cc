/*
 * Runs the lifecycle of one digital-key endpoint as a message-driven state machine on the given
 * Looper, with six states: idle, init, pairing, activated, inactive-tracked and untracked. The
 * constructor picks the starting state from endpoint.status, and createStateMachine starts the
 * machine before returning it. Each state's processMessage switches on message.what and passes
 * NFC, HCE, BLE and UWB events to the endpoint's PairingFlow, to a secure element session or to
 * network tasks. Code 13 asks handleStateChange to move to the state numbered by arg1;
 * PairingState does this only after its gating checks. A caller waiting for an HCE response must
 * call resetResponseLatch before awaitResponse, and onResponseReceived releases the wait.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Looper
import android.os.Message

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.CarDigitalKeyService
import com.oplus.cardigitalkey.account.AccountManager
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElementList
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.callback.CarKeyCallback
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyConfigureManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointRegistry
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.dkf.manager.ConfigureManager
import com.oplus.cardigitalkey.dkf.manager.PduVerifier
import com.oplus.cardigitalkey.dkf.oaf.OplusDiscoverManager
import com.oplus.cardigitalkey.dkf.processor.SeProcessor
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeyInactiveEndpointHelper
import com.oplus.cardigitalkey.dkf.storage.CarKeyUnTrackEndpointHelper
import com.oplus.cardigitalkey.dkf.task.net.ManageKeyNetTask
import com.oplus.cardigitalkey.dkf.task.net.QueryCertNetTask
import com.oplus.cardigitalkey.dkf.task.net.TrackKeyNetTask
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.HashUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import com.oplus.cardigitalkey.utils.SystemPropertyUtil
import com.oplus.cardigitalkey.utils.TlvTags

import message.CarKeyMessageFormat
import message.CarKeyRkeEvent

import kalman.KalmanFilter

import app.carkey.flow.BaseFlow
import app.carkey.flow.PairingFlow
import app.carkey.provider.Scp03Executors
import app.cardkey.task.ActivationTask
import app.cardkey.task.CreateEncryptionKeyTask
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.GetDigitalKeyListTask
import app.cardkey.task.SetConfidentialDataTask
import app.cardkey.task.SetUpEndpointTask
import app.cardkey.task.WriteReceiptTask
import app.report.DigitalKeyStatistics
import app.uwb.UwbRangingPduManager
import apdu.Apdu

import statemachine.BaseState
import statemachine.CarKeyStateHandler

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Instances come only from createStateMachine. The endpoint, identifier and apiCallback given to
 * the constructor are read by every state for the whole life of the machine. The lint suppression
 * covers the Bluetooth calls made here, such as reading bondState and sending data to a device.
 */
@SuppressLint("MissingPermission")
class CarKeyStateMachine private constructor(context: Context, val endpoint: CarKeyEndpoint, val identifier: String?, val apiCallback: CarKeyCallback?, flowType: Int, looper: Looper): CarKeyStateHandler("CarKeyStateMachine", looper) {

    /**
     * Holds the single trigger-active timer. It is non-null only between startTriggerActiveTimer
     * and resetTriggerActiveTimer, which is how start avoids scheduling the timer twice.
     */
    private var timer: Timer? = null
    val context: Context
    /**
     * The field starts as success, and init then overwrites it with the constructor's value.
     * IdleState.enter goes straight to InitState only when the value is failure. The activated,
     * inactive-tracked and untracked states set it back to success on entry, so a later return to
     * idle does not start the init flow again.
     */
    private var flowType = BaseFlow.ResultCode.success
    /**
     * Holds the last response handed over by onResponseReceived with status 0. resetResponseLatch
     * clears it, and only this class can assign it.
     */
    var responseData: ByteArray? = null
        private set
    private var untrackAllowed = false
    /**
     * A one-shot latch that pairs a waiting caller with onResponseReceived. It stays null until
     * resetResponseLatch runs, and awaitResponse needs it to be non-null.
     */
    private var responseLatch: CountDownLatch? = null
    /**
     * Secure element session that handleSeApdu opens on first use. It is closed (deInit, then set
     * to null) when ActivatedState is entered or left, when a UWB PDU arrives, on a BLE
     * disconnect, and on a status reply whose first byte is zero.
     */
    private var processor: CarKeySeService? = null
    /**
     * While this is true, handleRkeRequest drops new requests, and handleRkeAuthRequest acts only
     * while it is true. ActivatedState clears it on enter and on exit.
     */
    var rkeInProgress = false
    /**
     * When true, InactiveTrackedState starts the 60-second trigger-active timer after trying to
     * write the receipt.
     */
    var triggerActiveEnabled: Boolean = true
    /**
     * Created on ActivatedState entry only when ConfigUtil reports UWB enabled, and dropped on
     * disconnect. handleUwbRangingServicePdu does nothing while it is null.
     */
    private var uwbSession: UwbRangingPduManager? = null
    /**
     * PduVerifier instance for this context. handleSeApdu and handleRkeRequest pass outgoing PDUs
     * to it instead of sending them directly when verification is required.
     */
    val endpointManager: PduVerifier
    /**
     * Each state object is created once and registered in init. currentState() results are
     * compared against these fields by identity.
     */
    private val idleState: IdleState = IdleState()
    private val pairingState: PairingState = PairingState()
    private val initState: InitState = InitState()
    private val activatedState: ActivatedState = ActivatedState()
    private val inactiveTrackedState: InactiveTrackedState = InactiveTrackedState()
    private val untrackState: UnTrackState = UnTrackState()

    /**
     * Numeric targets that callers put in arg1 of code 13 for handleStateChange. INIT has no
     * public getter, and handleStateChange has no branch for 1, so a request for code 1 is
     * ignored.
     */
    object StateCodes {
        private const val IDLE: Int = 0
        private const val INIT: Int = 1
        private const val PAIRING: Int = 2
        private const val UNTRACK: Int = 3
        private const val INACTIVE_TRACKED: Int = 4
        private const val ACTIVATED: Int = 5

        val idleCode: Int
            get() = IDLE

        val pairingCode: Int
            get() = PAIRING

        val untrackCode: Int
            get() = UNTRACK

        val inactiveTrackedCode: Int
            get() = INACTIVE_TRACKED

        val activatedCode: Int
            get() = ACTIVATED
    }

    /**
     * Waiting state for an endpoint that is not pairing. It moves to ActivatedState once an active
     * endpoint's device is bonded. It jumps straight to InitState on entry when the machine was
     * created with a failure flowType.
     */
    inner class IdleState: BaseState() {
        override fun enter() {
            Logger2.info("CarKeyStateMachine", "IdleState enter")
            // Example: a machine created with flowType failure and a status other than the three
            // known ones starts in idle, and this check immediately moves it to InitState.
            if (flowType == BaseFlow.ResultCode.failure) {
                transitionTo(initState)
            }
        }

        override fun exit() {
            Logger2.info("CarKeyStateMachine", "IdleState exit")
        }

        override fun processMessage(message: Message): Boolean {
            Logger2.info("CarKeyStateMachine", "IdleState processMessage " + message.what)
            when (message.what) {
                // Code 7 carries the device in obj, with the previous and new bond states in arg1
                // and arg2.
                7 -> {
                    handleBondStateChange(message.obj as BluetoothDevice, message.arg1, message.arg2)
                }
                13 -> {
                    handleStateChange(message.arg1)
                }
                4 -> {
                    handleBleConnected(message.obj as BluetoothDevice, message.arg1)
                }
                5 -> {
                    handleBleDkApduEvent(message.obj as ByteArray)
                }
                // Code 1 releases a waiting awaitResponse with no data, since idle has no flow
                // that could answer the command.
                1 -> {
                    onResponseReceived(null, 1)
                }
            }
            return true
        }

        /**
         * Ignored when pairing type is 1, the value PairingState sets when the first HCE command
         * arrives. The check reads the device's current bondState rather than the arguments; 12 is
         * Android's BOND_BONDED. All four conditions must hold to move to ActivatedState: a known
         * device, a device that CarKeyBleManager recognises, a bonded device, and an active
         * status.
         */
        private fun handleBondStateChange(bluetoothDevice: BluetoothDevice?, previousBondState: Int, bondState: Int) {
            if (bluetoothDevice == null) {
                return
            }
            if (endpoint.mPairingType == 1) {
                return
            }
            Logger2.debug("CarKeyStateMachine", " idlestate handleBondStateChangeEvent + " + previousBondState + " + " + bondState)
            if (endpoint.mDevice != null && CarKeyBleManager.isCarKeyDevice(bluetoothDevice) && bluetoothDevice.bondState == 12 && endpoint.status == "STATUS_ACTIVE") {
                transitionTo(activatedState)
            }
        }

        /**
         * A state of 0 is ignored. Any other state records the device on the endpoint first, so
         * later sends have a target, and then moves an active endpoint whose device is already
         * bonded to ActivatedState.
         */
        private fun handleBleConnected(bluetoothDevice: BluetoothDevice?, state: Int) {
            if (bluetoothDevice == null) {
                return
            }
            if (endpoint.mPairingType == 1) {
                return
            }
            if (state == 0) {
                return
            }
            Logger2.debug("CarKeyStateMachine", " idle handleConnectedStateChangeEvent " + endpoint.mPairingType)
            endpoint.mDevice = bluetoothDevice
            if (endpoint.status == "STATUS_ACTIVE" && bluetoothDevice.bondState == 12) {
                transitionTo(activatedState)
            }
        }

        private fun handleBleDkApduEvent(apdu: ByteArray) {
            Logger2.debug("CarKeyStateMachine", "IdleState handBleDKApduEvent " + endpoint.mPairingType)
            if (endpoint.mPairingType == 1) {
                return
            }
            val message = CarKeyMessageFormat.parse(apdu)
            if (message == null) {
                return
            }
            val messageType = message.type.toInt()
        }
    }

    /**
     * Runs the init flow on entry. The flow's result comes back through
     * InitDataFlowResultCallback, which holds this machine. Code 9 with arg1 0 then moves to
     * pairing, and code 15 reacts to network loss.
     */
    inner class InitState: BaseState() {
        override fun enter() {
            Logger2.info("CarKeyStateMachine", "InitState enter")
            // Sets the statistics phase and stage before the flow starts, so any failure reported
            // later is filed under init.
            DigitalKeyStatistics.phase = "PHASE_INIT_FLOW"
            DigitalKeyStatistics.stage = "COMMAND_INIT_FLOW"
            // Applies an NFC configuration change before the init flow runs.
            NfcUtil.invokeSetNfcConfig(AppUtil.getAppContext(), "ccc_change")
            handleInitFlow()
        }

        override fun exit() {
            Logger2.info("CarKeyStateMachine", "InitState exit")
        }

        override fun processMessage(msg: Message?): Boolean {
            Logger2.info("CarKeyStateMachine", "InitState processMessage" + msg?.what)
            when (msg?.what) {
                13 -> {
                    handleStateChange(msg.arg1)
                }
                // Clearing the flow before the transition matters because PairingState.enter
                // builds a new PairingFlow only when mCurrentFlow is null.
                9 -> {
                    if (msg.arg1 == 0) {
                        endpoint.mCurrentFlow = null
                        transitionTo(pairingState)
                    }
                }
                // The other states treat arg1 1 as the cue to retry their network work, and here
                // it is ignored. Any other value is handled as a lost network: it records
                // postInitCode, sends error 3 to the app callback and removes it, then drops the
                // endpoint keyed by the hex vehicle identifier.
                15 -> {
                    if (msg.arg1 == 1) {
                        return true
                    }
                    if (apiCallback != null) {
                        DigitalKeyStatistics.postInitCode = "CODE_NETWORK_DISCONNECTED"
                        CarKeyApiEventManager.findCallback(apiCallback.callAppName, apiCallback.appId)?.notifyRemoteError(3)
                        CarKeyApiEventManager.removeCallback(apiCallback.callAppName, apiCallback.appId)
                    }
                    CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
                }
                1 -> {
                    onResponseReceived(null, 1)
                }
            }
            return true
        }

        /**
         * Without a callback or an identifier there is no caller to report to, so the machine goes
         * back to idle. A missing password or friendly name sends error 30008 and removes the
         * callback, but the init flow below still starts.
         */
        private fun handleInitFlow() {
            Logger2.info("CarKeyStateMachine", "handleInitFlow")
            if (apiCallback == null || identifier == null) {
                transitionTo(idleState)
                return
            }
            if ((endpoint.pairingPassword == null || endpoint.friendlyName == null) && apiCallback != null) {
                DigitalKeyStatistics.postInitCode = "CODE_PWD_OR_FRIENDLY_NAME_MISSED"
                CarKeyApiEventManager.findCallback(apiCallback.callAppName, apiCallback.appId)?.notifyRemoteError(30008)
                CarKeyApiEventManager.removeCallback(apiCallback.callAppName, apiCallback.appId)
            }
            val callback = InitDataFlowResultCallback(this@CarKeyStateMachine)
            // The flow runs on a new thread, so the looper thread stays free to handle codes 9, 13
            // and 15 while the flow blocks.
            thread {
                val initFlowTask = HandleInitFlowAction(callback, this@CarKeyStateMachine)
                initFlowTask()
            }
        }
    }

    /**
     * On entry, reports the endpoint's digital key data to the app callback and starts a
     * PairingFlow if none exists. Events are then cast to PairingFlow and passed to it, with each
     * handler choosing between the NFC path (pairing type 1) and the BLE path (pairing type 2).
     */
    inner class PairingState: BaseState() {
        override fun enter() {
            Logger2.info("CarKeyStateMachine", "PairingState enter ")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_IDLE"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_IDLE"
            val digitalKeyData = CarKeyEndpointManager.buildDigitalKeyData(endpoint)
            // The status is set on the data object sent to the app, not on the endpoint.
            digitalKeyData.status = "STATUS_CREATE_INIT_OVER"
            if (apiCallback != null) {
                val cb = CarKeyApiEventManager.findCallback(apiCallback.callAppName, apiCallback.appId)
                if (cb != null) {
                    cb.callback?.onDigitalKeyDataResult(digitalKeyData)
                }
            }
            // InitState clears the flow before moving here, so a normal entry always builds a new
            // one.
            if (endpoint.mCurrentFlow == null) {
                Logger2.debug("CarKeyStateMachine", "CurrentFlow is null")
                handlePairingFlow()
            }
        }

        /**
         * Clearing the flow on exit means the next entry starts a new pairing.
         */
        override fun exit() {
            Logger2.info("CarKeyStateMachine", "PairingState exit")
            endpoint.mCurrentFlow = null
        }

        /**
         * Messages pass a gate before dispatch. If a pairing is marked in progress but the flow is
         * not a PairingFlow, the pairing is torn down and the message is consumed. If no pairing
         * is in progress, messages are consumed unless the status is inactive-tracked, active or
         * untracked. In that case a message other than code 13 is handed to deferMessage and still
         * dispatched below. Example: with status STATUS_ACTIVE, code 13 with arg1 5 reaches
         * handleStateChange and moves to ActivatedState.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.error("CarKeyStateMachine", "PairingState processMessage msg is null")
                return false
            }
            Logger2.info("CarKeyStateMachine", "PairingState processMessage " + msg.what)
            if (endpoint.mCurrentFlow == null) {
                Logger2.error("CarKeyStateMachine", "processMessage flow is null")
            }
            if (CarKeyApiEventManager.isPairingInProgress) {
                Logger2.debug("CarKeyStateMachine", "pairing is going")
                if (endpoint.mCurrentFlow == null || endpoint.mCurrentFlow !is PairingFlow) {
                    Logger2.debug("CarKeyStateMachine", "flow is not pairing flow")
                    if (apiCallback != null) {
                        CarKeyApiEventManager.isPairingInProgress = false
                        DigitalKeyStatistics.postInitCode = "CODE_PAIRING_FLOW_NULL"
                        CarKeyApiEventManager.findCallback(apiCallback.callAppName, apiCallback.appId)?.notifyRemoteError(30008)
                        CarKeyApiEventManager.removeCallback(apiCallback.callAppName, apiCallback.appId)
                    }
                    // Teardown order: notify the app and remove its callback, drop the endpoint,
                    // delete the key from the secure element if a keyId exists, and deactivate the
                    // applet when no key list comes back.
                    CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
                    val keyId = endpoint.keyId
                    if (keyId != null) {
                        DeleteEndpointTask(keyId, context, Scp03Executors.createCccExecutor()).execute()
                    }
                    val list = GetDigitalKeyListTask(context, Scp03Executors.createCccExecutor()).getDigitalKeyList()
                    if (list == null) {
                        Logger2.error("CarKeyStateMachine", "DeActivate DKA when no endpoint exist! -2")
                        val digitalKeyActivation = ActivationTask(TlvTags.randomAid(), context, null)
                        digitalKeyActivation.deactivate()
                    }
                    return true
                }
            } else {
                if (endpoint.status != "STATUS_INACTIVE_TRACKED" && endpoint.status != "STATUS_ACTIVE" && endpoint.status != "STATUS_UNTRACKED") {
                    return true
                }
                Logger2.debug("CarKeyStateMachine", "sm will change status " + endpoint.status)
                if (msg.what != 13) {
                    deferMessage(msg)
                }
            }
            when (msg.what) {
                // Code 14 fails the pairing with 21009, the same code handlePairingFlow uses when
                // it finds NFC disabled.
                14 -> {
                    if (endpoint.mCurrentFlow is PairingFlow) {
                        DigitalKeyStatistics.postInitCode = "CODE_NFC_OFF"
                        (endpoint.mCurrentFlow as PairingFlow).failAndReset(21009)
                    }
                }
                2 -> {
                    handleNfcDeactEvent(msg.arg1)
                }
                5 -> {
                    handleBleApduEvent(msg.obj as ByteArray)
                }
                3 -> {
                    handleNfcHciEvent(msg.obj as Bundle)
                }
                1 -> {
                    handleApduEvent(msg.obj as ByteArray)
                }
                4 -> {
                    handleBleConnected(msg.obj as BluetoothDevice, msg.arg1)
                }
                13 -> {
                    handleStateChange(msg.arg1)
                }
                7 -> {
                    handleBondStateChange(msg.obj as BluetoothDevice)
                }
                8 -> {
                    handleOafFoundEvent(msg.obj as BluetoothDevice)
                }
                else -> {
                    // Codes not listed return false, so the message is reported as not handled.
                    return false
                }
            }
            return true
        }

        /**
         * BLE data belongs only to BLE or undecided pairing, so an NFC pairing ignores it. The
         * cast assumes the current flow is a PairingFlow.
         */
        private fun handleBleApduEvent(apdu: ByteArray) {
            Logger2.debug("CarKeyStateMachine", "PairingState handBleDKApduEvent")
            if (endpoint.mPairingType == 1) {
                return
            }
            if (endpoint.mCurrentFlow != null) {
                (endpoint.mCurrentFlow as PairingFlow).processBleDkApdu(apdu)
            }
        }

        /**
         * Answers an HCE command from a reader. A null command, or one arriving during a BLE
         * pairing, is answered with status 1 so the waiter wakes without data. The first HCE
         * command fixes the pairing type to 1, which makes the BLE handlers ignore later events.
         * The flow's reply goes out with status 0 and is stored in responseData.
         */
        private fun handleApduEvent(bytes: ByteArray?) {
            Logger2.info("CarKeyStateMachine", "PairingState handleApduEvent")
            if (bytes == null || endpoint.mPairingType == 2) {
                onResponseReceived(null, 1)
                return
            }
            if (endpoint.mPairingType == 0) {
                endpoint.mPairingType = 1
            }
            if (endpoint.mCurrentFlow != null) {
                val rsp = (endpoint.mCurrentFlow as PairingFlow).processHceCommand(bytes)
                onResponseReceived(rsp, 0)
            } else {
                onResponseReceived(null, 1)
            }
        }

        /**
         * A state of 0 while a flow exists fails the pairing with 21004 and then carries on to the
         * checks below. A device that is already bonded (bondState 12) stops here. Otherwise the
         * first BLE connection fixes the pairing type to 2. A type-1 message carrying the single
         * byte 4 is sent to the device before the flow receives it.
         */
        private fun handleBleConnected(bluetoothDevice: BluetoothDevice?, state: Int) {
            Logger2.debug("CarKeyStateMachine", "handleBleConnected")
            if (bluetoothDevice == null || endpoint.mPairingType == 1) {
                Logger2.error("CarKeyStateMachine", "handleBleConnected error")
                return
            }
            if (state == 0 && endpoint.mCurrentFlow != null) {
                DigitalKeyStatistics.postInitCode = "CODE_OWNER_ABORTED"
                (endpoint.mCurrentFlow as PairingFlow).failAndReset(21004)
            }
            if (bluetoothDevice.bondState == 12) {
                Logger2.error("CarKeyStateMachine", "handleBleConnected device is bonded")
                return
            }
            if (endpoint.mPairingType == 0) {
                endpoint.mPairingType = 2
            }
            CarKeyBleManager.sendData(bluetoothDevice, CarKeyMessageFormat.buildMessage(1, byteArrayOf(4)))
            if (endpoint.mCurrentFlow != null) {
                (endpoint.mCurrentFlow as PairingFlow).processBleConnected(bluetoothDevice)
            }
        }

        /**
         * Bond changes matter only to BLE or undecided pairing. A null device is dropped by the
         * let.
         */
        private fun handleBondStateChange(bluetoothDevice: BluetoothDevice?) {
            Logger2.debug("CarKeyStateMachine", "PairingState handleBondStateChange")
            if (endpoint.mPairingType == 1) {
                return
            }
            if (endpoint.mCurrentFlow != null) {
                bluetoothDevice?.let { (endpoint.mCurrentFlow as PairingFlow).processBleBondState(it) }
            }
        }

        /**
         * For NFC pairing only, arg1 is passed to the flow as the pairing code.
         */
        private fun handleNfcDeactEvent(arg1: Int) {
            Logger2.info("CarKeyStateMachine", "PairingState handleNfcDeactEvent  " + arg1)
            if (endpoint.mPairingType != 1) {
                return
            }
            if (endpoint.mCurrentFlow != null) {
                (endpoint.mCurrentFlow as PairingFlow).onPairingCode(arg1)
            }
        }

        /**
         * For NFC pairing only, a non-null HCI bundle is passed to the flow.
         */
        private fun handleNfcHciEvent(bundle: Bundle?) {
            Logger2.info("CarKeyStateMachine", "PairingState handleNfcHciEvent")
            if (endpoint.mPairingType != 1) {
                return
            }
            if (endpoint.mCurrentFlow != null) {
                bundle?.let { (endpoint.mCurrentFlow as PairingFlow).sendPairingBundle(it) }
            }
        }

        /**
         * Finding the vehicle by OAF discovery forces pairing type 2 whatever type was set before,
         * records the device and starts the BLE connection.
         */
        private fun handleOafFoundEvent(bluetoothDevice: BluetoothDevice?) {
            Logger2.debug("CarKeyStateMachine", "handleOafFoundEvent")
            if (bluetoothDevice == null) {
                Logger2.error("CarKeyStateMachine", "handleOafFoundEvent device is null")
                return
            }
            endpoint.mPairingType = 2
            endpoint.mDevice = bluetoothDevice
            CarKeyBleManager.connect(bluetoothDevice, apiCallback)
        }

        /**
         * A discovery scan starts only when no pairing type is chosen, no device is known and the
         * UWB support system property reads "true". The flow is created before the NFC check so
         * that failAndReset has a flow to act on. A known device is connected right away. A
         * missing or disabled NFC adapter fails the new flow with 21009.
         */
        private fun handlePairingFlow() {
            Logger2.info("CarKeyStateMachine", "handlePairingFlow")
            if (endpoint.mPairingType == 0 && endpoint.mDevice == null && SystemPropertyUtil.getSystemProperty(context, "persist.sys.uwb.support") == "true") {
                OplusDiscoverManager.getInstance(context).startCccPairingScan(null)
            }

            val callback = PairingResultCallback(this@CarKeyStateMachine)
            endpoint.mCurrentFlow = PairingFlow(context, endpoint, callback)
            if (endpoint.mDevice != null) {
                CarKeyBleManager.connect(endpoint.mDevice, apiCallback)
            }
            val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
            if (nfcAdapter == null || !nfcAdapter.isEnabled) {
                DigitalKeyStatistics.postInitCode = "CODE_NFC_OFF"
                (endpoint.mCurrentFlow as PairingFlow).failAndReset(21009)
            }
        }
    }

    /**
     * The endpoint is tracked but not yet active. On entry it either moves on to ActivatedState,
     * when the stored preference already says active, or writes the tracking receipt to the secure
     * element and starts the trigger-active timer. NFC transaction events then mark the key
     * active.
     */
    inner class InactiveTrackedState: BaseState() {
        override fun enter() {
            flowType = BaseFlow.ResultCode.success
            Logger2.info("CarKeyStateMachine", "InactiveTracked enter")
            handleEnterState()
        }

        override fun exit() {
            Logger2.info("CarKeyStateMachine", "InactiveTracked exit")
            // Cancelling the timer here stops it from reporting a status after the state is left.
            resetTriggerActiveTimer()
        }

        override fun processMessage(msg: Message?): Boolean {
            Logger2.info("CarKeyStateMachine", "InactiveTracked processMessage " + msg?.what)
            when (msg?.what) {
                // Codes 15 with arg1 1 and 16 both run the entry logic again, which retries the
                // receipt write and re-checks the stored preference.
                15 -> {
                    if (msg.arg1 == 1) {
                        handleEnterState()
                    }
                }
                3 -> {
                    handleNfcHciEvent(msg.obj as Bundle)
                }
                16 -> {
                    handleEnterState()
                }
                13 -> {
                    handleStateChange(msg.arg1)
                }
            }
            return true
        }

        private fun handleNfcHciEvent(bundle: Bundle?) {
            if (bundle == null) {
                return
            }
            if (endpoint.mPairingType != 1) {
                return
            }
            Logger2.info("CarKeyStateMachine", "InactiveTracked handleNfcHciEvent")
            // Only transaction codes 13, 14 and 15 do anything. For 14 or 15, additionData must
            // have 2 or 4 bytes and its first byte must be 1. A second byte of -112 or -111 (0x90,
            // 0x91) marks the key active in any status. A second byte of 0 needs 4 bytes, a zero
            // third byte and status STATUS_INACTIVE_TRACKED. Example: {1, 0, 0, 5} activates, {1,
            // 0} and {1, 0, 1, 5} do nothing.
            val transactionCode = bundle.getByte("transactionCode").toInt()
            val additionData = bundle.getByteArray("additionData")
            if (transactionCode == 14 || transactionCode == 15) {
                if (additionData == null || (additionData.size != 2 && additionData.size != 4)) {
                    return
                }
                val byte0 = additionData[0].toInt()
                val byte1 = additionData[1].toInt()
                Logger2.info("CarKeyStateMachine", "" + byte0 + "" + byte1)
                if (byte0 == 1) {
                    if (byte1 != -112 && byte1 != -111) {
                        if (byte1 == 0 && additionData.size == 4 && additionData[2].toInt() == 0 && endpoint.status == "STATUS_INACTIVE_TRACKED") {
                            Logger2.info("CarKeyStateMachine", "retrackkey over, state from inactive to active")
                            endpoint.status = "STATUS_ACTIVE"
                            // Requires endpoint.keyId; the !! throws when it is null. After the
                            // broadcast, the class-level handleTrackingKey sends the activation to
                            // the cloud.
                            val key = ByteUtils.toHex(endpoint.keyId!!)
                            BroadcastUtils.sendKeyStatusBroadcast(context, key, 1)
                            handleTrackingKey()
                        }
                    } else {
                        endpoint.status = "STATUS_ACTIVE"
                        val key = ByteUtils.toHex(endpoint.keyId!!)
                        BroadcastUtils.sendKeyStatusBroadcast(context, key, 1)
                        handleTrackingKey()
                        return
                    }
                }
                return
            }
            // Transaction 13 moves to ActivatedState only when the status is already active,
            // cancelling the timer. The current status is reported in every case.
            if (transactionCode == 13) {
                if (endpoint.status == "STATUS_ACTIVE") {
                    transitionTo(activatedState)
                    resetTriggerActiveTimer()
                }
                sendResultToApp(endpoint.status)
            }
        }

        /**
         * Runs only when the track response, keyId and sigBits[3] are all present. After the
         * receipt is written, token retrieval config 1 or 3 also sets the slot id, and config 1
         * also sets the confidential mailbox data. Any failing step saves an owner endpoint
         * through CarKeyInactiveEndpointHelper and keeps keyTrackResponse. Full success deletes
         * the saved owner record and clears keyTrackResponse.
         */
        private fun writeReceipt() {
            if (endpoint.keyTrackResponse != null && endpoint.keyId != null && endpoint.mailBoxMapping.sigBits[3] != null) {
                Logger2.info("CarKeyStateMachine", "InactiveTracked WriteReceiptTask")
                val keyId = endpoint.keyId!!
                val keyTrackResponse = endpoint.keyTrackResponse!!
                val sigBit = endpoint.mailBoxMapping.sigBits[3]!!
                val signalingBitmapOffset = endpoint.mailBoxMapping.signalingBitmapOffset
                val context = AppUtil.getAppContext()
                val writeReceiptTask = WriteReceiptTask(keyId, keyTrackResponse, sigBit, signalingBitmapOffset, context, Scp03Executors.createCccExecutor())
                if (writeReceiptTask.writeReceipt()) {
                    val est = endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
                    // The condition groups as (est is 1) or (est is 3). Example: est 3 sets only
                    // the slot, est 1 sets the slot and the confidential data, and est 2 or null
                    // skips both steps.
                    if (est != null && est == 1.toByte() || est != null && est == 3.toByte()) {
                        // Builds a TLV whose tag comes from ByteUtils.intsToBytes(78) and whose
                        // value is the initial key slot. initKeySlot must be non-null here.
                        val certProfileID = ByteUtils.intsToBytes(78)
                        val tlv = TlvElement(certProfileID, endpoint.endpointConfiguration.initKeySlot!!)
                        val setUpData = tlv.encode()
                        val iD = endpoint.keyId!!
                        val context2 = AppUtil.getAppContext()
                        val setUpEndpointTask = SetUpEndpointTask(iD, setUpData, context2, Scp03Executors.createCccExecutor())
                        // The returned status bytes are compared with 90 00, the ISO 7816 success
                        // word.
                        if (setUpEndpointTask.setUpEndpoint() contentEquals ByteUtils.intsToBytes(144, 0)) {
                            Logger2.debug("CarKeyStateMachine", "set slot id success")
                        } else {
                            Logger2.error("CarKeyStateMachine", "set slot id fail")
                            if (endpoint.type == "OWNER") {
                                CarKeyInactiveEndpointHelper.save(endpoint)
                            }
                            return
                        }
                    }
                    if (est != null && est == 1.toByte()) {
                        val ID = endpoint.keyId!!
                        val ssig = ByteUtils.intsToBytes(0, 0)
                        val ephemeralPublicKey = endpoint.ephemeralPublicKey!!
                        val confidentialMailboxData = endpoint.confidentialMailboxData!!
                        val context3 = AppUtil.getAppContext()
                        val setConfidentialDataTask = SetConfidentialDataTask(ID, ssig, ephemeralPublicKey, confidentialMailboxData, context3, Scp03Executors.createCccExecutor())
                        if (setConfidentialDataTask.setConfidentialData()) {
                            Logger2.debug("CarKeyStateMachine", "set confidential data success")
                        } else {
                            Logger2.error("CarKeyStateMachine", "set confidential data fail")
                            if (endpoint.type == "OWNER") {
                                CarKeyInactiveEndpointHelper.save(endpoint)
                            }
                            return
                        }
                    }
                    if (endpoint.type == "OWNER") {
                        CarKeyInactiveEndpointHelper.delete(ByteUtils.toHex(endpoint.keyId))
                    }
                    endpoint.keyTrackResponse = null
                    return
                }
                if (endpoint.type == "OWNER") {
                    CarKeyInactiveEndpointHelper.save(endpoint)
                }
            }
        }

        /**
         * The preference read here is keyed by endpointIdentifier, and the class-level
         * handleTrackingKey removes it after a successful activation. When it says STATUS_ACTIVE,
         * clearing mSendActiveActionToCloud makes ActivatedState.enter send the activation.
         * Otherwise, owner endpoints whose receipt data is missing reload it from saved storage
         * before the write is tried.
         */
        private fun handleEnterState() {
            Logger2.info("CarKeyStateMachine", "handleEnterState")
            val identifier = endpoint.endpointConfiguration.endpointIdentifier
            val status = if (identifier != null) {
                CarKeyConfigureManager.getPreference(identifier)
            } else {
                null
            }
            if (status == "STATUS_ACTIVE") {
                endpoint.status = "STATUS_ACTIVE"
                endpoint.mSendActiveActionToCloud = false
                transitionTo(activatedState)
            } else {
                if (endpoint.keyTrackResponse == null || endpoint.mailBoxMapping.sigBits[3] == null) {
                    Logger2.error("CarKeyStateMachine", "keyTrackResponse or sigBits[3] is null")
                    if (endpoint.type == "OWNER") {
                        loadInactiveEndpointInfo(endpoint)
                    }
                }
                writeReceipt()
                if (triggerActiveEnabled) {
                    startTriggerActiveTimer()
                }
            }
        }
    }

    /**
     * The key is active and the vehicle is reached over BLE. Entry registers the endpoint, sends
     * the activation to the cloud if it is still pending, closes any leftover secure element
     * session and opens a UWB session when enabled. BLE messages are routed by their type byte.
     */
    inner class ActivatedState: BaseState() {
        /**
         * The key and index come from an RKE request made with seSession 1, and
         * handleRkeAuthRequest mixes them into its digest.
         */
        internal var sessionKey: ByteArray? = null
        internal var sessionIndex = 0.toByte()

        override fun enter() {
            Logger2.info("CarKeyStateMachine", "ActivatedState enter")
            rkeInProgress = false
            flowType = BaseFlow.ResultCode.success
            CarKeyEndpointRegistry.addEndpoint(endpoint)
            handleActiveActionToCloud()
            if (processor != null) {
                processor?.deInit()
                processor = null
            }
            if (ConfigUtil.isUwbEnabled) {
                uwbSession = UwbRangingPduManager(endpoint)
            }
        }

        override fun exit() {
            Logger2.info("CarKeyStateMachine", "ActivatedState exit")
            if (processor != null) {
                processor?.deInit()
                processor = null
            }
            rkeInProgress = false
        }

        override fun processMessage(msg: Message?): Boolean {
            Logger2.info("CarKeyStateMachine", "ActivatedState processMessage")
            when (msg!!.what) {
                1 -> {
                    onResponseReceived(null, 1)
                }
                8 -> {
                    handleRssiChange(msg.obj as BluetoothDevice, msg.arg1)
                }
                13 -> {
                    handleStateChange(msg.arg1)
                }
                4 -> {
                    handleConnectedStateChange(msg.obj as BluetoothDevice, msg.arg1)
                }
                5 -> {
                    handleBleDkApduEvent(msg.obj as ByteArray)
                }
                // Code 10 sends the raw bytes to the device. Code 11 is an RKE request, with the
                // secure element session flag in arg1.
                10 -> {
                    handleDbgData(msg.obj as ByteArray)
                }
                11 -> {
                    handleRkeRequest(msg.obj as ByteArray, msg.arg1)
                }
                // Codes 15 with arg1 1 and 16 retry the activation to the cloud.
                15 -> {
                    if (msg.arg1 == 1) {
                        handleActiveActionToCloud()
                    }
                }
                16 -> {
                    handleActiveActionToCloud()
                }
            }
            return true
        }

        private fun handleBleDkApduEvent(apdu: ByteArray?) {
            if (apdu == null) {
                return
            }
            val message = CarKeyMessageFormat.parse(apdu) ?: return
            Logger2.debug("CarKeyStateMachine", "ActivatedState handBleDKApduEvent is " + message.type.toInt())
            when (message.type.toInt()) {
                1 -> {
                    handleSeApdu(message)
                }
                5 -> {
                    handleCloudRequest(message)
                }
                4 -> {
                    handleOemAppMessage(message)
                }
                2 -> {
                    handleUwbRangingServicePdu(message)
                }
                3 -> {
                    handleVehicleNotification(message)
                }
            }
        }

        private fun handleDbgData(value: ByteArray?) {
            if (value == null) {
                return
            }
            CarKeyBleManager.sendData(endpoint.mDevice, value)
        }

        /**
         * Only command 11 is handled. For an endpoint that is not preferred, the inner endpoint is
         * the configured one and the machine's own endpoint needs the qualified name. If the
         * configured endpoint holds the secure element, a type-1 message with byte -127 is sent
         * and processing stops. If this endpoint does not hold it but another process does, the
         * same message is sent and processing continues. A result of 0 marks this endpoint and the
         * global flag as holding the secure element.
         */
        private fun handleSeApdu(message: CarKeyMessageFormat) {
            Logger2.debug("CarKeyStateMachine", "ActivatedState handleSeApdu")
            if (message.command.toInt() == 11) {
                if (!endpoint.mPreferred) {
                    val endpoint = CarKeyConfigureManager.getEndpoint()
                    if (endpoint != null && endpoint.mIsSeProsse) {
                        val message = CarKeyMessageFormat.buildMessage(1, byteArrayOf(-127))
                        CarKeyBleManager.sendData(this@CarKeyStateMachine.endpoint.mDevice, message)
                        return
                    } else if (!this@CarKeyStateMachine.endpoint.mIsSeProsse && CarKeyConfigureManager.isSeProcess()) {
                        val message = CarKeyMessageFormat.buildMessage(1, byteArrayOf(-127))
                        CarKeyBleManager.sendData(this@CarKeyStateMachine.endpoint.mDevice, message)
                    }
                }
                if (processor == null) {
                    processor = CarKeySeService(AppUtil.getAppContext(), null, TlvTags.randomAid(), false)
                }
                val seProcessor = SeProcessor(8, processor!!)
                val result = seProcessor.process(endpoint, message.data)
                if (result.result == 0) {
                    endpoint.mIsSeProsse = true
                    CarKeyConfigureManager.setSeProcess(true)
                }
                val response = CarKeyMessageFormat.encode(result.data, 1)
                // When checkAuthPolicy returns true, the response goes to the PduVerifier instead
                // of being sent directly; response must then be non-null.
                if (checkAuthPolicy(Apdu(message.data))) {
                    val pduVerifier = endpointManager
                    if (!pduVerifier.verifyPdu(endpoint, response!!)) {
                        Logger2.error("CarKeyStateMachine", "Authentication fail")
                    }
                } else {
                    CarKeyBleManager.sendData(endpoint.mDevice, response)
                }
            }
        }

        /**
         * Closes the session and clears both the endpoint's flag and the shared flag in
         * CarKeyConfigureManager, so another endpoint can use the secure element.
         */
        private fun releaseSeSession() {
            if (processor != null) {
                processor!!.deInit()
            }
            processor = null
            endpoint.mIsSeProsse = false
            CarKeyConfigureManager.updateSeProcess()
        }

        /**
         * Any secure element session is closed first. The command byte selects the UWB manager
         * method, and an unknown command or a missing session sends nothing. A non-zero result
         * needs at least two data bytes: the first becomes the message type and the second a
         * one-byte payload. A zero result sends result.data unchanged.
         */
        private fun handleUwbRangingServicePdu(message: CarKeyMessageFormat) {
            Logger2.debug("CarKeyStateMachine", "ActivatedState handleUwbRangingServicePdu")
            processor?.let {
                it.deInit()
                processor = null
            }
            val result = uwbSession?.let {
                when (message.command.toInt()) {
                    1 -> it.handleRangingStopPdu(message.data)
                    3 -> it.handleUwbRangingRsRqPdu(message.data)
                    5 -> it.handleRangingDataPdu(message.data)
                    7 -> it.handleRangingPollPdu(message.data)
                    9 -> it.handleRangingSyncPdu(message.data)
                    18 -> it.handleRangingStartPdu(message.data)
                    else -> null
                }
            }
            if (result == null) {
                return
            }
            var response: ByteArray?
            if (result.result != 0) {
                val data = result.data
                response = CarKeyMessageFormat.buildMessage(data?.get(0)!!, if (data != null) byteArrayOf(data[1]) else null)
                CarKeyBleManager.sendData(endpoint.mDevice, response)
            } else {
                CarKeyBleManager.sendData(endpoint.mDevice, result.data)
            }
        }

        private fun handleVehicleNotification(message: CarKeyMessageFormat) {
            // The data is a class byte followed by that class's event data.
            val event = CarKeyRkeEvent.parse(message.data)
            // Only command 17 with a non-empty sub code is handled. Category 1 is a status reply
            // and category 4 a vehicle broadcast; other categories are dropped.
            if (message.command.toInt() == 17 && event != null && event.subCode.isNotEmpty()) {
                when (event.category.toInt()) {
                    1 -> handleSeStatusReply(event.subCode)
                    4 -> handleVehicleBroadcast(event.subCode)
                }
            }
        }

        /**
         * Sends the raw notification and the hex key id as a broadcast, which only receivers
         * holding the read permission get, and then parses the TLVs for low-power and reply data.
         */
        private fun handleVehicleBroadcast(data: ByteArray) {
            val intent = Intent("org.solrafen.android.digitalkey.action.NOTIFICATION_FROM_VEHICLE")
            intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_ID", ByteUtils.toHex(endpoint.keyId))
            intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_VEHICLE_NOTIFICATION", data)
            context.sendBroadcast(intent, "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ")
            var tlv: TlvElement? = null
            var tlv2: TlvElement? = null
            val list = TlvElementList(data).getElementList()
            for (ele in list) {
                if (ele.tag contentEquals byteArrayOf()) {
                    tlv = ele
                } else {
                    if (ele.tag contentEquals byteArrayOf()) {
                        tlv2 = ele
                    }
                }
            }
            if (tlv != null && tlv.value != null) {
                val list1 = TlvElementList(tlv.value!!).getElementList()
                var wheelBased: ByteArray? = null
                var alarmState: ByteArray? = null
                for (ele in list1) {
                    // Inside the matched element, tag a0 is searched for children 80 and 83. When
                    // child 80 equals 00 11, the first byte of child 83 sets the low-power flag,
                    // and child 83 must then be present.
                    if (ele.tag contentEquals byteArrayOf(-96 /* 0xa0 */)) {
                        val list2 = ele.children?.getElementList()!!
                        for (ele2 in list2) {
                            if (ele2.tag contentEquals byteArrayOf(-128 /* 0x80 */)) {
                                wheelBased = ele2.value
                            } else {
                                if (ele2.tag contentEquals byteArrayOf(-125 /* 0x83 */)) {
                                    alarmState = ele2.value
                                }
                            }
                        }
                    }
                }
                if (wheelBased != null) {
                    if (wheelBased.contentEquals(byteArrayOf(0x0, 0x11))) {
                        endpoint.mIsLowPower = alarmState!![0].toInt() == 1
                        // Leaving low power cancels the intent timer and resets the filter and
                        // RSSI. handleRssiChange then creates a new filter from the next sample.
                        if (!endpoint.mIsLowPower) {
                            endpoint.mSendIntentTimer.cancel()
                            endpoint.mKalman = null
                            endpoint.mRssi = 0.0
                        }
                    }
                }
            }
            // The matched element's children are wrapped again in a new TLV and sent back to the
            // vehicle as a type-5 message.
            if (tlv2 != null) {
                val tl = TlvElementList()
                val list2 = tlv2.children!!.getElementList()
                for (element in list2) {
                    tl.add(element)
                }
                val tlv3 = TlvElement(byteArrayOf(), tl)
                val messageB = CarKeyMessageFormat.buildMessage(5, tlv3.encode())
                CarKeyBleManager.sendData(endpoint.mDevice, messageB)
            }
        }

        private fun checkAuthPolicy(apdu: Apdu): Boolean {
            val p2 = apdu.p2
            if (p2 != 5.toByte() && p2 != 7.toByte() && p2 == 8.toByte() && p2 != 16.toByte() && p2 != 17.toByte()) {
                when (endpoint.authPolicy) {
                    "DK_USER_AUTH_POLICY_OFF" -> return p2 == 6.toByte()
                    "DK_USER_AUTH_POLICY_ACCESS_A", "DK_USER_AUTH_POLICY_ALWAYS", "DK_USER_AUTH_POLICY_ENGINE" -> {
                    }
                }
            }
            return false
        }

        /**
         * Only command 16 is passed through. The data goes out as a broadcast with the hex key id,
         * to receivers holding the read permission.
         */
        private fun handleOemAppMessage(message: CarKeyMessageFormat) {
            Logger2.debug("CarKeyStateMachine", "handleOemApp " + ByteUtils.toHex(message.keyId))
            if (message.command.toInt() != 16) {
                return
            }
            val intent = Intent("org.solrafen.android.digitalkey.action.PASH_THROUGH_MSG")
            intent.putExtra("org.solrafen.android.digitalkey.extra.DIGITAL_KEY_ID", ByteUtils.toHex(endpoint.keyId))
            intent.putExtra("org.solrafen.android.digitalkey.extra.PASS_THROUGH_DATA", message.data)
            context.sendBroadcast(intent, "org.solrafen.android.digitalkey.permission.DIGITAL_KEY_READ")
        }

        /**
         * Drops the request while another is in progress. With seSession 1, the session key is
         * taken with ByteUtils.copyRange(rqFrame, 5, 6) and the index is the frame's last byte.
         * Policy 0, or policy 2 when mRkeTimeout is false, sends the frame to the vehicle as a
         * type-5 message. Any other case sets rkeInProgress and passes the frame to the verifier.
         * Example: policy 2 with mRkeTimeout true goes to the verifier.
         */
        private fun handleRkeRequest(rqFrame: ByteArray, seSession: Int) {
            if (rkeInProgress) {
                return
            }
            if (seSession == 1) {
                sessionKey = ByteUtils.copyRange(rqFrame, 5, 6)
                sessionIndex = rqFrame[rqFrame.size - 1]
            }
            if (CarKeyConfigureManager.getRkeUaPolicy() == 0 || CarKeyConfigureManager.getRkeUaPolicy() == 2 && !endpoint.mRkeTimeout) {
                CarKeyBleManager.sendData(endpoint.mDevice, CarKeyMessageFormat.buildMessage(5, rqFrame))
            } else {
                rkeInProgress = true
                val verifyPdu = endpointManager
                verifyPdu.verifyPdu(endpoint, CarKeyMessageFormat.buildMessage(5, rqFrame))
            }
        }

        /**
         * Only command 20 is handled, as the reply to a pending RKE verification.
         */
        private fun handleCloudRequest(message: CarKeyMessageFormat) {
            if (message.command.toInt() == 20) {
                handleRkeAuthRequest(message.data)
            }
        }

        /**
         * Needs a pending RKE and a stored session key. The sessionIndex byte is appended to
         * ByteUtils.concat(data, key), and the digest of that array goes to RkeAuthRqEventAction
         * on a new thread, so the looper thread is not blocked.
         */
        private fun handleRkeAuthRequest(data: ByteArray?) {
            if (data == null || !rkeInProgress) {
                return
            }
            val key = sessionKey ?: return
            val value = HashUtil.digest(ByteUtils.concat(data, key) + sessionIndex)
            thread {
                RkeAuthRqEventAction(this@CarKeyStateMachine, value, this@ActivatedState)()
            }
        }

        /**
         * A first byte of 0 releases the secure element session, and any other value keeps it. The
         * caller has already checked that sw is not empty.
         */
        private fun handleSeStatusReply(sw: ByteArray) {
            if (sw[0].toInt() == 0) {
                releaseSeSession()
            }
        }

        /**
         * Runs only while the cloud has not acknowledged the activation. On success it reports the
         * current status, otherwise it reports STATUS_INACTIVE_TRACKED. The timer is cancelled in
         * every case.
         */
        private fun handleActiveActionToCloud() {
            Logger2.info("CarKeyStateMachine", "handleSendActionToCloudInActivatedState sendActiveActionToCloud = " + endpoint.mSendActiveActionToCloud)
            if (!endpoint.mSendActiveActionToCloud) {
                if (handleTrackingKey()) {
                    sendResultToApp(endpoint.status)
                } else {
                    sendResultToApp("STATUS_INACTIVE_TRACKED")
                }
            }
            resetTriggerActiveTimer()
        }

        /**
         * A state of 0 clears the secure element flag, closes the session, unregisters the
         * endpoint, drops UWB and moves to InitState. With no apiCallback or identifier, InitState
         * sends the machine straight back to IdleState.
         */
        private fun handleConnectedStateChange(bluetoothDevice: BluetoothDevice?, state: Int) {
            Logger2.debug("CarKeyStateMachine", "handleConnectedStateChangeEvent state is  " + state)
            if (bluetoothDevice == null) {
                return
            }
            if (state == 0) {
                endpoint.mIsSeProsse = false
                if (processor != null) {
                    processor?.deInit()
                }
                CarKeyEndpointRegistry.removeEndpoint(endpoint)
                processor = null
                uwbSession = null
                transitionTo(initState)
            }
        }

        /**
         * Acts only for the endpoint's own device while it is in low power. The first sample seeds
         * a new KalmanFilter. A band is sent when the smoothed value moves more than 10 from the
         * previous one, or when mSendIntent is set. Bands: above -70 gives 2, above -80 gives 1,
         * else 0. Example: previous -72, new -84, a change of 12, sends 0. After a reset the
         * previous value is 0.0, so the first sample usually sends.
         */
        private fun handleRssiChange(bluetoothDevice: BluetoothDevice, rssi: Int) {
            Logger2.debug("CarKeyStateMachine", "handleConnectedStateChangeEvent rssi is  " + rssi)
            if (endpoint.mDevice != bluetoothDevice) {
                return
            }
            if (!endpoint.mIsLowPower) {
                return
            }
            val rssilast = endpoint.mRssi
            if (endpoint.mKalman == null) {
                endpoint.mKalman = KalmanFilter()
                endpoint.mRssi = endpoint.mKalman!!.update(true, rssi)
            } else {
                endpoint.mRssi = endpoint.mKalman!!.update(false, rssi)
            }
            if (abs(endpoint.mRssi - rssilast) > 10.0 || endpoint.mSendIntent) {
                var distance: Int
                distance = if (endpoint.mRssi > -70.0) {
                    2
                } else {
                    if (endpoint.mRssi > -80.0) 1 else 0
                }
                val newRssi = CarKeyMessageFormat.buildMessage(3, byteArrayOf(distance.toByte()))
                CarKeyBleManager.sendData(endpoint.mDevice, newRssi)
                endpoint.mSendIntent = false
                CarKeyEndpointManager.updateEndpoint(endpoint)
            }
        }
    }

    /**
     * The endpoint is known, but the cloud does not track it yet. Tracking is tried on entry and
     * retried on codes 15 with arg1 1 and 16. A false result sends the machine to IdleState.
     */
    inner class UnTrackState: BaseState() {
        private var trackKeySucceeded = false

        override fun enter() {
            Logger2.info("CarKeyStateMachine", "UnTrackState enter")
            flowType = BaseFlow.ResultCode.success
            if (!handleTrackingKey()) {
                transitionTo(idleState)
            }
        }

        override fun exit() {
            Logger2.info("CarKeyStateMachine", "UnTrackState exit")
        }

        override fun processMessage(msg: Message?): Boolean {
            Logger2.info("CarKeyStateMachine", "UnTrackState processMessage " + msg?.what)
            when (msg?.what) {
                13 -> {
                    // A request to go to inactive-tracked also sets untrackAllowed before the
                    // state change.
                    if (msg.arg1 == StateCodes.inactiveTrackedCode) {
                        untrackAllowed = true
                    }
                    handleStateChange(msg.arg1)
                }
                15 -> {
                    if (msg.arg1 == 1) {
                        Logger2.info("CarKeyStateMachine", "handleTrackingKey start")
                        if (!handleTrackingKey()) {
                            transitionTo(idleState)
                        }
                    }
                }
                // Code 3 is deferred only after tracking has succeeded; before that it is dropped.
                3 -> {
                    if (trackKeySucceeded) {
                        Logger2.info("CarKeyStateMachine", "UnTrackState deferMessage")
                        deferMessage(msg)
                    }
                }
                16 -> {
                    if (!handleTrackingKey()) {
                        transitionTo(idleState)
                    }
                }
            }
            return true
        }

        /**
         * Returns false when the machine should fall back to idle and true when it should stay or
         * move on. Missing attestation or OEM name, missing certificates, a missing user id or a
         * failed encryption key gives false. No network gives true, so the state waits for code
         * 15. The network calls return their results directly, so the looper thread waits for
         * them.
         */
        private fun handleTrackingKey(): Boolean {
            Logger2.info("CarKeyStateMachine", "UnTrackState handleTrackingKey")
            if (endpoint.opaqueDKAttestation == null || endpoint.vehicleOemName == null) {
                Logger2.error("CarKeyStateMachine", "UnTrackState data is error")
                sendResultToApp("STATUS_UNTRACKED")
                return false
            }
            if (!CarDigitalKeyService.hasNetworkConnection()) {
                sendResultToApp("STATUS_UNTRACKED")
                return true
            }
            // Only the endpoint certificate is cached on the endpoint. The instance CA is looked
            // up locally first and fetched over the network only when the local lookup fails.
            if (endpoint.endpointCert == null) {
                Logger2.error("CarKeyStateMachine", "get endpointCert " + ByteUtils.toHex(endpoint.keyId))
                val task = QueryCertNetTask()
                val vehicleCert = task.execute(endpoint.vehicleOemName, 5, ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))
                endpoint.endpointCert = vehicleCert?.encoded
            }
            var instanceCa = ConfigureManager.getVehicleCaByType(endpoint.vehicleOemName!!, 2)?.encoded
            if (instanceCa == null) {
                Logger2.error("CarKeyStateMachine", "get instanceCa " + ByteUtils.toHex(endpoint.keyId))
                val task2 = QueryCertNetTask()
                instanceCa = task2.execute(endpoint.vehicleOemName, 7, ByteUtils.toHex(endpoint.endpointConfiguration.vehicleIdentifier))?.encoded
            }
            if (endpoint.endpointCert == null || instanceCa == null) {
                Logger2.error("CarKeyStateMachine", "handleTrackingKey ca is null endpointCert is " + endpoint.endpointCert + " instanceCa is " + instanceCa + ByteUtils.toHex(endpoint.keyId))
                sendResultToApp("STATUS_UNTRACKED")
                return false
            }
            if (endpoint.mSsoid == null) {
                endpoint.mSsoid = AccountManager.getInstance().userId
            }
            if (endpoint.mSsoid == null) {
                Logger2.error("CarKeyStateMachine", "handleTrackingKey ssoid is null")
                sendResultToApp("STATUS_UNTRACKED")
                return false
            }
            val encryKeyAttestation: ByteArray
            val est = endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
            // With token retrieval config 1, an encryption key attestation is created in the
            // secure element once and kept on the endpoint.
            if (est != null && est == 1.toByte() && endpoint.encryptionAttestation == null) {
                val createEncryptionKeyTask = CreateEncryptionKeyTask(endpoint.keyId!!, AppUtil.getAppContext(), Scp03Executors.createCccExecutor())
                encryKeyAttestation = createEncryptionKeyTask.createEncryptionKey() ?: run {
                    Logger2.error("CarKeyStateMachine", "handleTrackingKey encryptionKeyAttestation is null")
                    sendResultToApp("STATUS_UNTRACKED")
                    return false
                }
                endpoint.encryptionAttestation = encryKeyAttestation
                Logger2.debug("CarKeyStateMachine", "encryption attestation: " + ByteUtils.toHex(endpoint.encryptionAttestation))
            }
            endpoint.keyTrackResponse = TrackKeyNetTask().execute(endpoint)
            // A null or empty response saves an owner endpoint for a later retry and reports the
            // unchanged status, but still returns true so the state waits instead of going to
            // idle.
            if (endpoint.keyTrackResponse == null || endpoint.keyTrackResponse!!.size == 0) {
                Logger2.error("CarKeyStateMachine", "handleTrackingKey TrackKey fail")
                if (endpoint.type == "OWNER") {
                    CarKeyUnTrackEndpointHelper.save(endpoint)
                }
                sendResultToApp(endpoint.status)
                return true
            }
            // On success the saved owner record is deleted, and the new status is reported before
            // the move to InactiveTrackedState.
            trackKeySucceeded = true
            endpoint.status = "STATUS_INACTIVE_TRACKED"
            sendResultToApp("STATUS_INACTIVE_TRACKED")
            Logger2.info("CarKeyStateMachine", "handleTrackingKey TrackKey success")
            if (endpoint.type == "OWNER") {
                CarKeyUnTrackEndpointHelper.delete(ByteUtils.toHex(endpoint.keyId))
            }
            transitionTo(inactiveTrackedState)
            return true
        }
    }

    /**
     * All six states are registered at the same level. Setting mSendActiveActionToCloud to true
     * for an already active endpoint makes ActivatedState.enter skip the activation call. Any
     * status other than the three listed starts in IdleState.
     */
    init {
        this.context = context
        endpointManager = PduVerifier.getInstance(context)
        triggerActiveEnabled = true
        this.flowType = flowType
        addState(idleState)
        addState(initState)
        addState(pairingState)
        addState(activatedState)
        addState(inactiveTrackedState)
        addState(untrackState)
        if (endpoint.status == "STATUS_INACTIVE_TRACKED") {
            setInitialState(inactiveTrackedState)
        } else if (endpoint.status == "STATUS_ACTIVE") {
            endpoint.mSendActiveActionToCloud = true
            setInitialState(activatedState)
        } else if (endpoint.status == "STATUS_UNTRACKED") {
            setInitialState(untrackState)
        } else {
            setInitialState(idleState)
        }
        Logger2.info("CarKeyStateMachine", "VehicleStateMachine constructor flowType = " + flowType + " status = " + endpoint.status)
    }

    /**
     * Returns false without a network connection or when the status is not active. Otherwise it
     * sends ACTIVATE through ManageKeyNetTask and keeps the result in mSendActiveActionToCloud. On
     * success it removes the preference that InactiveTrackedState.handleEnterState reads.
     */
    private fun handleTrackingKey(): Boolean {
        val netWorkConnected = CarDigitalKeyService.hasNetworkConnection()
        var result = false
        if (!netWorkConnected) {
            Logger2.error("CarKeyStateMachine", "handleTrackingKey netWorkConnected is false")
            return false
        }
        if (endpoint.status == "STATUS_ACTIVE") {
            val task = ManageKeyNetTask()
            result = task.execute(endpoint.keyId, endpoint.type, "ACTIVATE", null, null, null, null, null)
            endpoint.mSendActiveActionToCloud = result
            if (result) {
                val prekey = endpoint.endpointConfiguration.endpointIdentifier
                if (prekey != null) {
                    CarKeyConfigureManager.removePreference(prekey)
                }
            }
        }
        return result
    }

    /**
     * At most one timer is pending. After 60000 ms it reports the current status and clears
     * itself. The task runs on the Timer's own thread, not on the looper thread. An
     * IllegalStateException from scheduling is only logged.
     */
    private fun startTriggerActiveTimer() {
        Logger2.info("CarKeyStateMachine", "startTriggerActiveTimer")
        if (timer != null) {
            return
        }
        try {
            timer = Timer()
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    sendResultToApp(endpoint.status)
                    resetTriggerActiveTimer()
                }
            }, 60000L)
        } catch (e: IllegalStateException) {
            Logger2.error("CarKeyStateMachine", "TriggerActiveTimer state is error")
        }
    }

    /**
     * Cancels any pending timer and clears the field. When no timer exists, it only sets the field
     * to null.
     */
    private fun resetTriggerActiveTimer() {
        Logger2.info("CarKeyStateMachine", "resetTriggerActiveTimer")
        if (timer != null) {
            timer!!.cancel()
        }
        timer = null
    }

    /**
     * Looks up the event callback registered under the hex keyId with index 0 while holding
     * CarKeyApiEventManager.lock. Nothing is sent when no callback is found. It is called from
     * both the looper and the timer thread.
     */
    private fun sendResultToApp(status: String?) {
        Logger2.info("CarKeyStateMachine", "sendResultToApp status is " + status + " endpoint.status = " + endpoint.status)
        synchronized(CarKeyApiEventManager.lock) {
            val event = CarKeyApiEventManager.getEventCallback(ByteUtils.toHex(endpoint.keyId), 0)
            if (event != null) {
                event.callback?.onStatusChangedInternal(status)
            }
        }
    }

    /**
     * Maps a StateCodes value to its state and does nothing when the machine is already there; any
     * code without a branch, including 1, is ignored. Example: arg1 4 while in UnTrackState moves
     * to InactiveTrackedState.
     */
    fun handleStateChange(state: Int) {
        Logger2.info("CarKeyStateMachine", "handleStateChange to state " + state)
        if (state == StateCodes.idleCode) {
            if (currentState() == idleState) {
                return
            }
            transitionTo(idleState)
        } else if (state == StateCodes.activatedCode) {
            if (currentState() == activatedState) {
                return
            }
            transitionTo(activatedState)
        } else if (state == StateCodes.inactiveTrackedCode) {
            if (currentState() == inactiveTrackedState) {
                return
            }
            transitionTo(inactiveTrackedState)
        } else if (state == StateCodes.pairingCode) {
            if (currentState() == pairingState) {
                return
            }
            transitionTo(pairingState)
        } else if (state == StateCodes.untrackCode) {
            if (currentState() == untrackState) {
                return
            }
            transitionTo(untrackState)
        }
    }

    /** Back to idle, on the machine's own thread. */
    fun toIdle() = sendEvent(13, StateCodes.idleCode)

    /**
     * Status 0 stores the response, and any status releases the latch. With no latch set, only the
     * store happens. Example: a null HCE command in PairingState passes status 1, so responseData
     * keeps the null set by resetResponseLatch.
     */
    fun onResponseReceived(rspApdu: ByteArray?, status: Int) {
        if (status == 0) {
            responseData = rspApdu
        }
        responseLatch?.countDown()
    }

    /**
     * Each getter is synchronized on the machine and compares the current state by identity.
     */
    @get:Synchronized
    val isInactiveTracked: Boolean
        get() = currentState() == inactiveTrackedState

    @get:Synchronized
    val isInitState: Boolean
        get() = currentState() == initState

    @get:Synchronized
    val isPairingState: Boolean
        get() = currentState() == pairingState

    /**
     * Gives the readable name of the current state for logs and callers, or "UnKnown State" when
     * the current state matches none of the six.
     */
    val stateName: String
        get() {
            val isCurrentState = currentState()
            return if (isCurrentState == idleState) {
                "IdleState"
            } else {
                if (isCurrentState == initState) {
                    "InitState"
                } else {
                    if (isCurrentState == pairingState) {
                        "PairingState"
                    } else {
                        if (isCurrentState == activatedState) {
                            "ActivatedState"
                        } else {
                            if (isCurrentState == inactiveTrackedState) {
                                "InactiveTracked"
                            } else {
                                if (isCurrentState == untrackState) {
                                    "UnTrackState"
                                } else "UnKnown State"
                            }
                        }
                    }
                }
            }
        }

    /**
     * Restores receipt data saved by CarKeyInactiveEndpointHelper. The saved record must hold the
     * tracking response, key attestation and signaling offset. Slot id, ephemeral key and mailbox
     * are copied only when present, and token retrieval config is always overwritten. The hex
     * strings are converted back to bytes.
     */
    fun loadInactiveEndpointInfo(endpoint: CarKeyEndpoint) {
        Logger2.info("CarKeyStateMachine", "loadInactiveEndpointInfo")
        if (endpoint.keyId == null) {
            Logger2.error("CarKeyStateMachine", "key identifier is null")
        } else {
            val data = CarKeyInactiveEndpointHelper.getEndpointByKeyId(ByteUtils.toHex(endpoint.keyId))
            if (data.keyTrackingResponse == null || data.keyAtt == null || data.signalingOffset == null) {
                Logger2.error("CarKeyStateMachine", "data is null")
            } else {
                endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig = data.tokenRetrievalConfig?.toByte()
                endpoint.keyTrackResponse = ByteUtils.hexToBytes(data.keyTrackingResponse!!)
                endpoint.mailBoxMapping.sigBits[3] = ByteUtils.hexToBytes(data.keyAtt!!)
                endpoint.mailBoxMapping.signalingBitmapOffset = data.signalingOffset!!
                val slotId = data.slotId
                if (slotId != null) {
                    endpoint.endpointConfiguration.initKeySlot = ByteUtils.hexToBytes(slotId)
                }
                val ephemeralPublicKey = data.ephemeralPublicKey
                if (ephemeralPublicKey != null) {
                    endpoint.ephemeralPublicKey = ByteUtils.hexToBytes(ephemeralPublicKey)
                }
                val confidentialMailbox = data.confidentialMailbox
                if (confidentialMailbox != null) {
                    endpoint.confidentialMailboxData = ByteUtils.hexToBytes(confidentialMailbox)
                }
            }
        }
    }

    /**
     * Must run before awaitResponse. Clearing responseData keeps a response from an earlier
     * exchange from being read as the new one.
     */
    fun resetResponseLatch() {
        responseData = null
        responseLatch = CountDownLatch(1)
    }

    /**
     * Waits up to 60000 ms and returns true only when onResponseReceived counted down in time; an
     * interruption returns false. Calling it without resetResponseLatch throws. PairingState
     * delivers responses on the looper thread, so waiting on that thread would block until the
     * timeout.
     */
    fun awaitResponse(): Boolean {
        var ok = false
        try {
            val cl = responseLatch
            ok = cl!!.await(60000L, TimeUnit.MILLISECONDS)
            return ok
        } catch (e: InterruptedException) {
        }
        return ok
    }

    /**
     * Builds the machine and starts it, so it enters the initial state chosen in init before the
     * caller gets it.
     */
    companion object {
        fun createStateMachine(context: Context, endpoint: CarKeyEndpoint, identifier: String?, callback: CarKeyCallback?, flowType: Int, looper: Looper): CarKeyStateMachine {
            val sm = CarKeyStateMachine(context, endpoint, identifier, callback, flowType, looper)
            sm.start()
            return sm
        }
    }
}
