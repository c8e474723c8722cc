/*
 * Runs one car digital key pairing session as a message-driven state machine. Type 1 sessions
 * answer the vehicle through flow.onCallbackDone, while type 2 sessions answer over Bluetooth LE
 * through CarKeyBleManager to mDevice. The normal path starts in IdleState, goes through
 * PhaseTwoBeforeCreate, PhaseTwoCreate and PhaseTwoAfterCreate, may pass through
 * PhaseUwbAndOobState, and ends in PhaseThree and PhaseFour; STATE_CHANGE_EVENT can also force any
 * of these states through transitionByCommand. The states share one lazily created CarKeySeService
 * guarded by seBusy, and most later states release that service on enter and exit. PhaseTwoCreate
 * and PhaseFour are linked through resetLatch. Failures end through flow.failAndReset, and success
 * ends through pairingSuccess.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.widget.Toast
import apdu.Apdu
import message.CarKeyMessageFormat
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySeService
import com.oplus.cardigitalkey.dkf.manager.ProcessStep
import com.oplus.cardigitalkey.dkf.processor.ApduProcessor
import com.oplus.cardigitalkey.dkf.processor.SeProcessor
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpoint
import com.oplus.cardigitalkey.dkf.storage.CarKeyInactiveEndpointHelper
import com.oplus.cardigitalkey.dkf.storage.CarKeyUnTrackEndpointHelper
import com.oplus.cardigitalkey.dkf.task.net.ManageKeyNetTask
import com.oplus.cardigitalkey.dkf.task.net.TrackKeyNetTask
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.BroadcastUtils
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.ConfigUtil
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import com.oplus.cardigitalkey.utils.TlvTags
import kotlin.concurrent.thread
import statemachine.BaseState
import statemachine.CarKeyStateHandler
import app.carkey.flow.PairingFlow
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics
import app.cardkey.task.ActivationTask
import app.cardkey.task.CreateEncryptionKeyTask
import app.cardkey.task.GetOpaqueDataTask
import app.cardkey.task.SetConfidentialDataTask
import app.cardkey.task.SendToSeTask
import app.cardkey.task.SetUpEndpointTask
import app.cardkey.task.WriteReceiptTask
import app.uwb.UwbRangingPduManager
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

private const val TAG = "CarKeyPairingStateMachine"

/**
 * The constructor is private, so instances come only from Factory.create, which also starts the
 * machine. When type is 2, init reads endpoint.mDevice with !!, so building a type 2 machine
 * without a device throws. msg.what values follow eventName, and msg.arg2 usually carries a
 * sub-type that the handlers compare through its low byte.
 */
@SuppressLint("MissingPermission")
class CarKeyPairingStateMachine private constructor(private val type: Int, val flow: PairingFlow,
                                                    looper: Looper) : CarKeyStateHandler("CarKeyPairingStateMachine", looper){
    private val stepIds = listOf(0, 1, 2, 3, 4)
    private val shortStepIds = listOf(0, 1, 2)
    /**
     * Each value equals its index, so bleStepIds[n] is just n for n from 0 to 4. A check such as
     * bleStepIds[++step] != 2 therefore passes only when the incremented step is exactly 2, and an
     * index of 5 or more throws IndexOutOfBoundsException.
     */
    private val bleStepIds = listOf(0, 1, 2, 3, 4)
    val endpoint: CarKeyEndpoint = flow.endpoint
    /**
     * Marks that the shared seService is claimed. handleBleApdu and the PhaseTwoCreate SELECT
     * worker set it. The SELECT worker clears it itself, and so do PhaseUwbAndOobState, PhaseThree
     * and PhaseFour when they release the service. PhaseThree and PhaseFour also read it as a sign
     * that an SE exchange happened in the current phase.
     */
    private var seBusy: Boolean = false
    /**
     * Holds at most one BLE APDU that arrived during PhaseTwoCreate. PhaseTwoAfterCreate.enter
     * replays it and clears it, and further frames that arrive while it is occupied get a busy
     * reply instead.
     */
    private var pendingEvent: PendingEvent? = null
    /**
     * Read by the PhaseTwoCreate worker before and after the enter action runs; while it is still
     * false, the worker parks on resetLatch.
     */
    var endpointReady = false
    /**
     * Created by the PhaseTwoCreate worker and counted down by PhaseFour.handlePairingEnter. Until
     * the worker creates it, the field is null and the safe call in PhaseFour does nothing.
     */
    var resetLatch: CountDownLatch? = null
    /**
     * Set by the PhaseTwoCreate SELECT worker to whether the SE returned a response.
     * PhaseTwoAfterCreate.enter reads it to start at step 1 instead of 0.
     */
    var preStepDone: Boolean = false
    /**
     * Set to true only in PhaseThree, when the HCI event reports 01 81 in its addition data.
     */
    var uwbStarted: Boolean= false
    var seService: CarKeySeService? = null
    /**
     * Created only when ConfigUtil reports UWB support: in init for type 2 sessions, or later when
     * PhaseUwbAndOobState is entered. Every use goes through a null-safe call, so UWB steps are
     * skipped when the manager is absent.
     */
    private var uwbManager : UwbRangingPduManager? = null
    /**
     * Assigned only when type is 2; reading it in any other session throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDevice : BluetoothDevice

    private val idleState = IdleState()
    private val beforeCreate = PhaseTwoBeforeCreate()
    private val phaseTwoCreate = PhaseTwoCreate()
    private val phaseTwoAfterCreate = PhaseTwoAfterCreate()
    private val uwbAndOobState = PhaseUwbAndOobState()
    private val phaseThree = PhaseThree()
    private val phaseFour = PhaseFour()



    /**
     * The states are registered flat, with no parents, and the machine starts in idleState;
     * Factory.create starts the machine after this block runs.
     */
    init {
        if (type == 2 && ConfigUtil.isUwbSupported()) {
            uwbManager = UwbRangingPduManager(flow.endpoint)
        }

        if (type == 2) {
            mDevice = endpoint.mDevice!!
        }

        addState(idleState)
        addState(beforeCreate)
        addState(phaseTwoCreate)
        addState(phaseTwoAfterCreate)
        addState(uwbAndOobState)
        addState(phaseThree)
        addState(phaseFour)
        setInitialState(idleState)
    }
    /**
     * Captures a deferred message: kind is the msg.what value (6 for BLE frames), arg is msg.arg2
     * and data is the payload.
     */
    inner class PendingEvent (
        val kind: Int, val arg: Int, val data: ByteArray)


    companion object Factory {

        /**
         * Starts the machine before returning it, so callers can send messages right away.
         */
        fun create(type: Int, flow: PairingFlow, looper: Looper): CarKeyPairingStateMachine {
            return CarKeyPairingStateMachine(type, flow, looper).also {
                it.start()
            }
        }
    }

    /**
     * Used only in log lines; codes outside 1 to 11 map to an empty string.
     */
    fun eventName(code: Int): String {
        return when (code) {
            1 -> "CREATE_MACHINE_EVENT"
            2 -> "NFC_APDU_EVENT"
            3 -> "NFC_DEACT_EVENT"
            4 -> "STATE_CHANGE_EVENT"
            5 -> "NFC_HCI_EVENT"
            6 -> "BLE_FM_APDU_EVENT"
            7 -> "BLE_SE_APDU_EVENT"
            8 -> "BLE_UWB_RANGING_EVENT"
            9 -> "BLE_SUPP_SERVICE_EVENT"
            10 -> "BLE_NOTIFY_EVENT"
            11 -> "BLE_BOND_EVENT"
            else -> ""
        }
    }

    /**
     * Handles BLE_SE_APDU_EVENT for type 2 sessions whose sub-type low byte is 11. If no service
     * exists and none is claimed, it creates a CarKeySeService (with false as the last flag,
     * unlike the SELECT worker) and marks it busy. The APDU then goes through SeProcessor with 8
     * against the endpoint, and the reply is sent back to the device with
     * CarKeyMessageFormat.encode and flag 1. If the service is null but seBusy is already set, it
     * records CODE_SE_SERVICE_ERROR and resets the flow with 21004.
     */
    private fun handleBleApdu(from: Int, param: ByteArray) {
        if (type != 2) {
            return
        }
        if (from.toByte() != 11.toByte()) {
            return
        }
        if (seService == null && !seBusy) {
            seService = CarKeySeService(AppUtil.getAppContext(), null, TlvTags.seAid, false)
            seBusy = true
        }
        if (seService != null) {
            val result = SeProcessor(8, seService!!).process(endpoint, param)
            // A processor result of 3 sends the machine back to IdleState, but the reply below is
            // still encoded and sent.
            if (result.result == 3) {
                this@CarKeyPairingStateMachine.transitionTo(idleState)
            }
            if (type == 2) {
                val data = CarKeyMessageFormat.encode(result.data, 1)
                CarKeyBleManager.sendData(mDevice, data)
            }
        } else {
            Logger2.debug(TAG,"PhaseThree seSevicer error")
            DigitalKeyStatistics.postInitCode = "CODE_SE_SERVICE_ERROR"
            flow.failAndReset(21004)
        }
    }

    /**
     * Runs one vehicle command through the step table. eventIndex comes from ProcessStep.fromByte
     * of the instruction byte, and each table entry names a success processor and a failure
     * processor by their index in ProcessStep.getProcessors(). It returns true when the caller may
     * advance its step. The isPrimary flag only controls whether the vehicle is notified before a
     * reset. In this file both callers pass true, with the primary table in PhaseTwoBeforeCreate
     * and the secondary table in PhaseTwoAfterCreate.
     */
    private fun handleEvent(eventIndex: Int, apdu: ByteArray, eventStates: List<ProcessStep>, isPrimary: Boolean): Boolean {
        // An index of 10 or more, or an entry whose success slot is 12, counts as a command not
        // expected at this point. For type 1, the default response is returned with result 3 and
        // the method exits without calling failAndReset. For type 2, the default response is sent
        // over BLE and then the flow is reset.
        if (eventIndex >= 10 || eventStates[eventIndex].successState == 12) {
            Logger2.error(TAG,"handleEvent id error")
            DigitalKeyStatistics.postInitCode = "CODE_APDU_ID_NOT_MATCH"
            if (isPrimary) {
                if (type == 1) {
                    flow.onCallbackDone(ApduProcessor.ApduResponse(ApduResponses.DEFAULT_RESPONSE, 3), 1)
                    return false
                } else if (type == 2) {
                    val data = CarKeyMessageFormat.encode(ApduResponses.DEFAULT_RESPONSE, 0)
                    CarKeyBleManager.sendData(mDevice, data)
                }
                flow.failAndReset(21004)
            }
            return false
        }
        val processStep = eventStates[eventIndex].successState
        val result = ProcessStep.getProcessors()[processStep].process(endpoint, apdu)
        Logger2.info(TAG,"handleEvent result is ${result.result}")
        // Result codes of 3 and above end the pairing. For type 1, the code picks the callback: 4
        // forwards result.data as an abort by the vehicle with flag 0, 5 forwards it as a password
        // error with code 5 and flag 1, and any other value sends the default response. In each of
        // these type 1 cases the method returns before failAndReset.
        if (result.result!! >= 3) {
            if (isPrimary) {
                if (type == 1) {
                    if (result.result == 4) {
                        DigitalKeyStatistics.postInitCode = "CODE_ABORT_BY_VEHICLE"
                        flow.onCallbackDone(ApduProcessor.ApduResponse(result.data, 3), 0)
                    } else if (result.result == 5) {
                        DigitalKeyStatistics.postInitCode = "CODE_PASSWORD_ERROR"
                        flow.onCallbackDone(
                            ApduProcessor.ApduResponse(result.data, 5),
                            1
                        )
                    } else {
                        flow.onCallbackDone(
                            ApduProcessor.ApduResponse(
                                ApduResponses.DEFAULT_RESPONSE,
                                3
                            ), 1
                        )
                    }
                    return false
                } else if (type == 2) {
                    // Inside this branch type is 2, so the condition selects the second expression
                    // and the vehicle receives ApduResponses.DEFAULT_RESPONSE encoded with flag 0.
                    val bleFrameData =
                        if (type == 1) CarKeyMessageFormat.encode(result.data, 0) else CarKeyMessageFormat.encode(
                            ApduResponses.DEFAULT_RESPONSE, 0
                        )
                    CarKeyBleManager.sendData(mDevice, bleFrameData)
                }
            }
            flow.failAndReset(21004)
            return false
        }
        // Codes below 3 are successes, and the reply goes back to the vehicle before any follow-up
        // work runs.
        if (type == 1) {
            flow.onCallbackDone(result, 0)
        } else if (type == 2) {
            val resultBleFrame = CarKeyMessageFormat.encode(result.data, 0)
            CarKeyBleManager.sendData(mDevice, resultBleFrame)
        }
        // The failure slot names a follow-up processor that runs on the same APDU after the reply
        // has been sent. Slot 12 means there is no follow-up, and a follow-up that returns 3
        // resets the flow.
        val failureStep = eventStates[eventIndex].failureState
        if (failureStep == 12) return true
        val failResult = ProcessStep.getProcessors()[failureStep].process(endpoint, apdu)
        return if (failResult.result == 3) {
            flow.failAndReset(21004)
            false
        } else true
    }

    /**
     * Only fails the flow when canNotify is true. PhaseTwoBeforeCreate passes step != 6, so a
     * deactivation does not fail the flow once that state has reached step 6.
     */
    private fun handleNfcDeact(reason: Int, canNotify: Boolean) {
        Logger2.info(TAG,stateName() + " handleNfcDeact reason is " + reason)
        if (canNotify) {
            DigitalKeyStatistics.postInitCode = "CODE_NFC_DEACTIVATE"
            flow.failAndReset(21017)
        }
    }

    /**
     * The order matters here. The session is marked finished and both timers are cancelled first,
     * so the timeout cannot fire during the work that follows. Code 2007 is reported next. Only an
     * endpoint whose status is STATUS_ACTIVE sends ACTIVATE to the cloud through ManageKeyNetTask,
     * and the returned value is stored in mSendActiveActionToCloud. The machine is then released
     * through the flow, and 0 is reported last.
     */
    private fun pairingSuccess() {
        Logger2.info(TAG,"pairing success, callback to apk")
        flow.finished = true
        flow.timer.cancel()
        flow.timeoutTask?.cancel()
        flow.timeoutTask = null
        flow.mResultCallback.onEnd(2007)

        if (endpoint.status == "STATUS_ACTIVE") {
            val isSendActivateSuccessToCloud = ManageKeyNetTask().execute(endpoint.keyId, endpoint.type, "ACTIVATE",
                    null, null, null, null, null)
            endpoint.mSendActiveActionToCloud = isSendActivateSuccessToCloud
            Logger2.debug(TAG,"active key is $isSendActivateSuccessToCloud")
        }
        flow.releaseStateMachine()
        flow.mResultCallback.onEnd(0)
    }

    /**
     * Returns a readable name for log lines by comparing the current state against each state
     * instance.
     */
    fun stateName(): String {
        return when (currentState()) {
            idleState -> "IdleState"
            beforeCreate -> "PhaseTwoBeforeCreate"
            phaseTwoCreate -> "PhaseTwoCreate"
            phaseTwoAfterCreate -> "PhaseTwoAfterCreate"
            uwbAndOobState -> "PhaseUwbAndOobState"
            phaseThree -> "PhaseThree"
            phaseFour -> "PhaseFour"
            else -> "UnKnown State"
        }
    }

    /**
     * Maps the arg1 of STATE_CHANGE_EVENT to a target state: 0 is IdleState and 6 is PhaseFour, in
     * registration order. Any other value is ignored and leaves the state unchanged.
     */
    fun transitionByCommand(command: Int) {
        when (command){
            0 -> this@CarKeyPairingStateMachine.transitionTo(idleState)
            1 -> this@CarKeyPairingStateMachine.transitionTo(beforeCreate)
            2 -> this@CarKeyPairingStateMachine.transitionTo(phaseTwoCreate)
            3 -> this@CarKeyPairingStateMachine.transitionTo(phaseTwoAfterCreate)
            4 -> this@CarKeyPairingStateMachine.transitionTo(uwbAndOobState)
            5 -> this@CarKeyPairingStateMachine.transitionTo(phaseThree)
            6 -> this@CarKeyPairingStateMachine.transitionTo(phaseFour)
        }
    }

    /**
     * These checks let other components read the pairing progress by comparing the current state
     * against a state instance.
     */
    fun isInPhaseTwoBefore(): Boolean{
        return currentState() == beforeCreate
    }

    fun isInPhaseTwoCreate(): Boolean{
        return currentState() == phaseTwoCreate
    }

    fun isInPhaseTwoAfter(): Boolean{
        return currentState() == phaseTwoAfterCreate
    }

    /**
     * Applies a Bluetooth bond change and returns the updated step counter. BOND_NONE fails the
     * flow in any state. BOND_BONDED counts only in PhaseUwbAndOobState, where the step is
     * incremented and must become 2. For example, step 1 becomes 2 and passes, while step 0
     * becomes 1 and resets the flow. Because of short-circuit evaluation, the step is returned
     * unchanged in other states and for BOND_BONDING.
     */
    private fun handleBondStateChange(state: Int, step: Int): Int {
        var handleStep = step
        Logger2.debug(TAG,"handlBondStateChange state is $state, lastStep is $step")
        when (state) {
            BluetoothDevice.BOND_NONE -> {
                flow.failAndReset(21004)
            }
            BluetoothDevice.BOND_BONDED ->
                if (currentState() == uwbAndOobState && bleStepIds[++handleStep] != 2) {
                    Logger2.debug(TAG,"handlBondStateChange state is $state, lastStep is ${bleStepIds[handleStep]}")
                    flow.failAndReset(21004)
                }
        }
        return handleStep
    }

    /**
     * Waits for CREATE_MACHINE_EVENT, which starts pairing in PhaseTwoBeforeCreate. An NFC APDU
     * that arrives while idle is refused with the default response and flag 1.
     */
    inner class IdleState: BaseState() {
        override fun enter() {
            Logger2.info(TAG,stateName() + " enter")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_IDLE"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_IDLE"
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
        }

        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                Logger2.error(TAG,stateName() + " processMessage msg is null")
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage " + eventName(msg.what))
            when (msg.what) {
                1 -> {
                    this@CarKeyPairingStateMachine.transitionTo(beforeCreate)
                }

                2 -> {
                    DigitalKeyStatistics.postInitCode = "CODE_RECEIVE_NFC_APDU_IN_IDLE_STATE"
                    flow.onCallbackDone(ApduProcessor.ApduResponse(ApduResponses.DEFAULT_RESPONSE, 3), 1)
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Handles the first group of vehicle commands using the primary step table. The step counter
     * starts at 1 on enter and is reset to 0 on exit.
     */
    inner class PhaseTwoBeforeCreate: BaseState() {
        private var step: Int = 0

        override fun enter() {
            step = 1
            Logger2.info(TAG,stateName() + " enter")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_TWO_BEFORE"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_TWO_BEFORE"
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
            step = 0
            super.exit()
        }

        override fun processMessage(msg: Message?): Boolean {
            if (null == msg) {
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage " + eventName(msg.what))
            when (msg.what) {
                4 -> {
                    transitionByCommand(msg.arg1)
                }
                2 -> {
                    handleNfcOrBleFmApduEvent(msg.obj as ByteArray)
                }
                6 -> {
                    handleBleFmApduEvent(msg.arg2, msg.obj as ByteArray)
                }
                3 -> {
                    // Deactivation fails the flow only before the step has reached 6.
                    handleNfcDeact(msg.arg1, step != 6)
                }
                else -> return false
            }
            return true
        }

        /**
         * Used only for log lines; unknown ids map to an empty string.
         */
        private fun stepName(stateNameId: Int): String {
            when (stateNameId) {
                1 -> return "STEP_SELECTED_EVENT"
                2 -> return "TELNOZA_REQ_EVENT"
                3 -> return "TELNOZA_VERIFY_EVENT"
                4 -> return "WRITE_DATA_EVENT"
                5 -> return "OP_CONTROL_FLOW_EVENT"
                10 -> return "MAX_EVENT"
                6 -> return "STEP_DEACTIVATED"
            }
            return ""
        }

        // Moves on to PhaseTwoCreate once the step reaches 6
        private fun handleNfcOrBleFmApduEvent(apdu: ByteArray) {
            Logger2.info(TAG,stateName() + " NfcOrBleFmApduEvent start step " + stepName(step))
            val cmdApdu = Apdu(apdu)
            // The command's instruction byte selects the entry in the primary table, and the same
            // index is used again below to read that entry's retryCount.
            val eventIndex = ProcessStep.fromByte(cmdApdu.ins)
            val handleResult = handleEvent(eventIndex, apdu, ProcessStep.getPrimaryStates(), true)
            if (handleResult) {
                // Here retryCount acts as the next step value. A value of -1 keeps the current
                // step, and for example a value of 6 moves the machine on below.
                if (ProcessStep.getPrimaryStates()[eventIndex].retryCount != -1) {
                    step = ProcessStep.getPrimaryStates()[eventIndex].retryCount
                }
            } else {
                Logger2.error(TAG,stateName() + " handleNfcOrBleFmApduEvent error")
            }
            if (step == 6) {
                this@CarKeyPairingStateMachine.transitionTo(phaseTwoCreate)
            }
        }

        /**
         * Accepts a BLE frame only in a type 2 session with sub-type 11; other sub-types are
         * dropped without any reply.
         */
        private fun handleBleFmApduEvent(param: Int, content: ByteArray) {
            if (this@CarKeyPairingStateMachine.type == 2) {
                if (param.toByte() == 11.toByte()) {
                    handleNfcOrBleFmApduEvent(content)
                }
            } else {
                Logger2.error(TAG,"handleBleFmApduEvent ${this@CarKeyPairingStateMachine.type}")
            }
        }
    }

    /**
     * Creates the endpoint in the SE. While this state is active, incoming BLE APDUs are queued
     * rather than processed, and only a SELECT command gets a direct answer.
     */
    inner class PhaseTwoCreate: BaseState() {
        /**
         * The first BLE frame with sub-type 11 is stored in pendingEvent. A second frame, sent
         * while one is already waiting, is answered with a message built from class 0x01 and byte
         * -125.
         */
        private fun handleBleFmApduEvent(kind: Int, param: Int, content: ByteArray) {
            Logger2.info(TAG,stateName() + " handleBleFmApduEvent")
            if (this@CarKeyPairingStateMachine.type != 2) {
                return
            }
            if (param.toByte() == 11.toByte()) {
                if (pendingEvent == null) {
                    pendingEvent = PendingEvent(kind, param, content)
                } else {
                    val data = CarKeyMessageFormat.buildMessage(0x01.toByte(), byteArrayOf(-125))
                    CarKeyBleManager.sendData(mDevice, data)
                }
            }
        }

        /**
         * Only a SELECT command with header 00 A4 04 00 and a total length from 7 to 255 bytes is
         * answered; anything else is dropped without a reply. The exchange runs on a new thread. A
         * SELECT that arrives while seBusy is set is dropped, and otherwise the worker opens a
         * service, forwards the APDU and relays the SE reply. A type 1 session gets a callback
         * only when the SE answered, while a type 2 session is always sent the encoded reply.
         * Afterwards the worker releases the service and clears seBusy.
         */
        private fun handleNfcOrBleFmApduEvent(select_aid: ByteArray) {
            Logger2.info(TAG,stateName() + " handleNfcOrBleFmApduEvent")
            val cmdApdu = Apdu(select_aid)
            if (cmdApdu.toByteArray().size < 7 ||
                cmdApdu.toByteArray().size >= 256 ||
                !ByteUtils.startsWith(
                    cmdApdu.toByteArray(),
                    byteArrayOf(0x00.toByte(), 0xa4.toByte(), 0x04.toByte(), 0x00.toByte())
                )
            ) {
                return
            }
            Logger2.debug(TAG,stateName() + " is select cmd")
            thread {
                if (seBusy) {
                    Logger2.debug(TAG,"busy now")
                    return@thread
                }
                seBusy = true
                if (seService == null) {
                    seService = CarKeySeService(AppUtil.getAppContext(), null, TlvTags.seAid, true)
                }
                val userResultData = seService?.let { SendToSeTask(it, select_aid).send() }
                Logger2.debug(TAG,"userResult is " + ByteUtils.toHex(userResultData))
                if (this@CarKeyPairingStateMachine.type == 1 && userResultData != null) {
                    flow.onCallbackDone(ApduProcessor.ApduResponse(userResultData, 0), 0)
                } else if (this@CarKeyPairingStateMachine.type == 2) {
                    CarKeyBleManager.sendData(mDevice, CarKeyMessageFormat.encode(userResultData, 0))
                }
                // PhaseTwoAfterCreate.enter later reads this flag to decide whether the SELECT
                // step already counts as done.
                preStepDone = userResultData != null
                seService?.deInit()
                seService = null
                seBusy = false
            }
        }

        /**
         * Reports 2003 to the caller. For the two vehicle OEM names checked here, it waits 10 ms
         * and sets the listen tech mask to 0, and PhaseTwoAfterCreate.enter restores it to 7 for
         * the same names.
         */
        override fun enter() {
            Logger2.info(TAG,stateName() + " enter")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_TWO"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_TWO"
            flow.mResultCallback.onEnd(2003)
            if (this@CarKeyPairingStateMachine.endpoint.vehicleOemName == "BYD1" ||
                    this@CarKeyPairingStateMachine.endpoint.vehicleOemName == "EXED") {
                 Thread.sleep(10)
                NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 0)
            }
            // The wait runs on a worker so the handler thread keeps processing. The worker first
            // creates the endpoint in the SE (which moves on to PhaseTwoAfterCreate), then blocks
            // until PhaseFour counts the latch down.
            thread {
                if (!endpointReady) {
                    PhaseTwoCreateEnterAction(this@CarKeyPairingStateMachine)()
                }
                if (!endpointReady) {
                    Logger2.debug(TAG,stateName() + " enter: endpoint not ready")
                    // The latch is published in the shared field so PhaseFour.handlePairingEnter
                    // can release this worker with a single countDown.
                    resetLatch = CountDownLatch(1)
                    resetLatch!!.await()
                }
            }
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
        }

        override fun processMessage(msg: Message?): Boolean {   // 接收到一个message后的函数
            if (null == msg) {
                return false
            }
            when (msg.what) {
                //状态转移事件
                4 -> this@CarKeyPairingStateMachine.transitionByCommand(msg.arg1)
                //NFC & BLE事件
                2 -> this.handleNfcOrBleFmApduEvent(msg.obj as ByteArray)
                // The value 6 passed as kind is the one that
                // PhaseTwoAfterCreate.handlePendingEvent matches when it replays the queued frame.
                6 -> this.handleBleFmApduEvent(6, msg.arg2, msg.obj as ByteArray)

                else -> return false
            }
            return true
        }
    }

    /**
     * Handles the second group of vehicle commands using the secondary step table. Leaving this
     * state is driven by STATE_CHANGE_EVENT, not by the step value.
     */
    inner class PhaseTwoAfterCreate: BaseState() {
        private var step: Int = 0
        private var stepCompleted: Boolean = false

        /**
         * Reports 2004 to the caller and, for the same two OEM names, restores the listen tech
         * mask to 7. The step starts at 1 when the SELECT worker got an SE reply and at 0
         * otherwise.
         */
        override fun enter() {
            Logger2.info(TAG,stateName() + " enter idPosition " + step)
            DigitalKeyStatistics.phase = "PHASE_PAIRING_TWO_AFTER"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_TWO_AFTER"
            flow.mResultCallback.onEnd(2004)
            if (endpoint.vehicleOemName == "BYD1" || endpoint.vehicleOemName == "EXED") {
                NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
            }
            step = if (preStepDone) 1 else 0

            // Try handle lastest pending event
            val lastEvent = pendingEvent

            if (lastEvent != null) {
                Logger2.debug(TAG,stateName() + " enter handle pending event")
                handlePendingEvent(lastEvent)
                // The queue is cleared only after the replay, so a later PhaseTwoCreate can queue
                // a new frame.
                pendingEvent = null
            }
        }

        /**
         * Skipped when the OEM name is null, or is one of the two names handled in enter, or when
         * the flow has no handler thread. Otherwise it builds optionalSet from intsToBytes(74, 3)
         * followed by the confidential mailbox subset, then intsToBytes(75, 3) followed by the
         * private subset, adding each pair only when that subset is non-null. With neither subset
         * present, the set stays as intsToBytes() with no arguments. It then sets up the endpoint
         * with that set and activates the applet for TlvTags.seAid.
         */
        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
            step = 0
            val oemName = endpoint.vehicleOemName
            if (oemName != null && oemName != "BYD1" && oemName != "EXED") {
                if (this@CarKeyPairingStateMachine.flow.handlerThread != null) {
                    var optionalSet = ByteUtils.intsToBytes()
                    if (endpoint.deviceConfiguration.confidentialMailboxDataSubset != null) {
                        val subsetMailboxConfidentialTag = ByteUtils.intsToBytes(74, 3)
                        optionalSet += (subsetMailboxConfidentialTag + endpoint.deviceConfiguration.confidentialMailboxDataSubset!!)
                    }
                    if (endpoint.deviceConfiguration.privateMailboxDataSubset != null) {
                        val subsetMailboxPrivateTag = ByteUtils.intsToBytes(75, 3)
                        optionalSet += (subsetMailboxPrivateTag + endpoint.deviceConfiguration.privateMailboxDataSubset!!)
                    }
                    Logger2.debug(TAG,"optionalSet: " + ByteUtils.toHex(optionalSet))
                    SetUpEndpointTask(
                            endpoint.keyId!!,
                            optionalSet,
                            AppUtil.getAppContext(),
                            Scp03Executors.createCccExecutor()
                    ).setUpEndpoint()
                    ActivationTask(
                            TlvTags.seAid,
                            AppUtil.getAppContext(),
                            null
                    ).activate()
                }
            }
        }

        /**
         * Used only for log lines; ids 6 and 7 share a name, and unknown ids give an empty string.
         */
        private fun stepName(stateNameId: Int): String {
            when (stateNameId) {
                -1 -> return "STEP_INVALID"
                0 -> return "IDLE"
                1 -> return "STEP_SELECTED"
                2 -> return "STEP_GET_DATA"
                3 -> return "STEP_GET_RES"
                4 -> return "STEP_WRITE"
                5 -> return "STEP_DATA_RECEIVED"
                6 -> return "STEP_OP_CONTROL"
                7 -> return "STEP_OP_CONTROL"
            }
            return ""
        }

        /**
         * Only kind 6, which is a BLE APDU frame, is replayed; any other kind is dropped.
         */
        fun handlePendingEvent(event: PendingEvent) {
            when (event.kind) {
                6 -> handleBleFmNotify(event.arg, event.data)
            }
        }

        private fun handleNfcOrBleFmApduEvent(param: ByteArray) {
            Logger2.debug(TAG,stateName() + " handleNfcOrBleFmApduEvent step is " + stepName(step))
            val apdu = Apdu(param)
            val eventIndex = ProcessStep.fromByte(apdu.ins)
            // Uses the same handleEvent path as PhaseTwoBeforeCreate, but with the secondary
            // table.
            val result = handleEvent(eventIndex, param, ProcessStep.getSecondaryStates(), true)

            if (result) {
                if (ProcessStep.getSecondaryStates()[eventIndex].retryCount != -1) {
                    step = ProcessStep.getSecondaryStates()[eventIndex].retryCount
                }
            } else {
                Logger2.error(TAG,stateName() + " handleNfcOrBleFmApduEvent error")
            }
        }

        /**
         * The code is a signed byte, so -1 is 0xFF and -128 is 0x80. Both of these fail the flow,
         * and every other code is ignored.
         */
        private fun handleCmdComplete(param: Byte) {
            Logger2.debug(TAG,stateName() + " handleCmdCompleteSubEvent " + param)
            when (param.toInt()) {
                -1, -128 -> {
                    flow.failAndReset(21004)
                }
            }
        }

        /**
         * The parameter named type shadows the machine's type, which is why the session type is
         * read through this@CarKeyPairingStateMachine.
         */
        private fun handleBleFmNotify(type: Int, content: ByteArray) {
            if (this@CarKeyPairingStateMachine.type != 2) {
                return
            }
            if (type.toByte() == 11.toByte()) {
                handleNfcOrBleFmApduEvent(content)
            }
        }

        /**
         * Reads a notification whose sub-type must be 17. Its first byte is a class and its second
         * a code, and this state acts only on class 0x01. Any other class returns quietly, while a
         * wrong sub-type or null content is only logged.
         */
        private fun handleDkNotify(type: Int, content: ByteArray?) {
            if (this@CarKeyPairingStateMachine.type != 2) {
                return
            }

            if (type.toByte() == 17.toByte() && content != null) {
                val buffer = ByteBuffer.wrap(content)
                val classId = buffer.get()
                when (classId) {
                    0x01.toByte() -> {
                        val errCode = buffer.get()
                        this.handleCmdComplete(errCode)
                    }
                }
                return
            }
            Logger2.debug(TAG,"handleDkNotifyEvent parameter invalid")
        }

        override fun processMessage(msg: Message?): Boolean {
            if (null == msg) {
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage " + " " + eventName(msg.what))
            when (msg.what) {
                4 -> {
                    // Records that the step sequence ended through an explicit state change before
                    // the transition is requested.
                    stepCompleted = true
                    transitionByCommand(msg.arg1)
                }
                2 -> handleNfcOrBleFmApduEvent(msg.obj as ByteArray)
                6 -> handleBleFmNotify(msg.arg2, msg.obj as ByteArray)
                10 -> handleDkNotify(msg.arg2, msg.obj as ByteArray)
                else -> return false
            }
            return true
        }
    }

    /**
     * Handles Bluetooth bonding, DK notifications and UWB ranging PDUs for type 2 sessions,
     * tracking progress in step through bleStepIds. With no missed events, step reaches 1 on the
     * ready notice, 2 on bonding, 3 on the SE lifecycle notice and 4 on a successful ranging stop
     * PDU. A ranging data PDU moves the machine on to PhaseThree.
     */
    inner class PhaseUwbAndOobState: BaseState() {
        private var step: Int = 0

        /**
         * Starts with no SE service so that handleBleApdu opens a fresh one, and creates the UWB
         * manager here if init did not create one.
         */
        override fun enter() {
            Logger2.info(TAG,stateName() + " enter")
            step = 0
            if (seService != null) {
                seService!!.deInit()
            }
            seService = null
            if (uwbManager == null && ConfigUtil.isUwbSupported()) {
                uwbManager = UwbRangingPduManager(endpoint)
            }
            seBusy = false
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
            step = 0
            if (seService != null) {
                seService!!.deInit()
            }
            seService = null
            seBusy = false
        }

        /**
         * Any SE service still open is released before a PDU is handled. The low byte of arg2
         * picks the handler: 1 is ranging stop, 3 and 5 go to their own UWB manager calls, and 7
         * resets the manager without replying; other values are ignored. A null result, including
         * one caused by an absent manager, ends the handling.
         */
        private fun handleUwbRangingServicePdu(from: Int, param: ByteArray) {
            Logger2.debug(TAG,"handleUwbRangingServicePdu")
            if (seService != null) {
                seService!!.deInit()
                seService = null
                seBusy = false
            }
            // Only the low 8 bits count, so for example 0x105 becomes 5 and selects the ranging
            // data handler.
            val pduType = from.toByte().toInt()
            val result: ApduProcessor.ApduResponse?
            when (pduType) {
                1 -> result = uwbManager?.handleRangingStopPdu(param)
                3 -> result = uwbManager?.handleUwbRangingRsRqPdu(param)
                5 -> result = uwbManager?.handleRangingDataPdu(param)
                7 -> {
                    uwbManager?.reset()
                    result = null
                }
                else -> return
            }

            if (result == null) {
                return
            }

            // Any result code other than 0, or a missing code, is answered with a message built
            // from data[0] as the class and data[1] as the content. When data[0] is 0x80, the flow
            // is also reset. For example, data 80 05 sends buildMessage(0x80, [05]) and then fails
            // with 21004.
            if (result.result == null || result.result != 0) {
                val data = CarKeyMessageFormat.buildMessage(
                        result.data!![0],
                        if (result.data != null)
                            byteArrayOf(result.data!![1])
                        else
                            null
                )
                CarKeyBleManager.sendData(mDevice, data)
                if (result.data != null && result.data!![0] == 0x80.toByte()) {
                    flow.failAndReset(21004)
                }
            } else {
                // A successful PDU response is sent as returned, without CarKeyMessageFormat encoding.
                CarKeyBleManager.sendData(mDevice, result.data)

                // The step increment here happens only for ranging stop PDUs, and a step value
                // other than 4 is only logged.
                if (pduType == 1 && bleStepIds[++step] != 4) {
                    Logger2.debug(TAG,stateName() + " step error " + bleStepIds[step])
                }
                if (pduType == 5) {
                    this@CarKeyPairingStateMachine.transitionTo(phaseThree)
                }
            }
        }

        /**
         * Handles class 0x01 notification codes. Codes -2 and unlisted values are ignored, and
         * codes -128, -3 and -1 fail the flow.
         */
        private fun handleDkResult(param: Byte) {
            when (param.toInt()) {
                0 -> {
                    // SE lifecycle change complete
                    if (bleStepIds[++step] != 3) {
                        if (mDevice.bondState == BluetoothDevice.BOND_BONDED && bleStepIds[++step] == 3) {
                            Logger2.debug(TAG,"not recervice the bond state broadcast " + bleStepIds[step])
                        } else {
                            Logger2.debug(TAG,"Ble pairing STATUS_DEL_SE sub event " + bleStepIds[step])
                            flow.failAndReset(21004)
                            return
                        }
                    }

                    if (seService != null) {
                        seService!!.deInit()
                    }
                    seService = null
                    // Send BLE ready after SE lifecycle change complete
                    val data = CarKeyMessageFormat.buildMessage(0x01.toByte(), byteArrayOf(0x02))
                    CarKeyBleManager.sendData(mDevice, data)
                }
                1 -> {
                    Logger2.debug(TAG,"Ble pairing ready sub event received")
                    // A ready notice at step 0 moves it to 1 and nothing else happens. Any other
                    // starting step goes back to PhaseTwoAfterCreate, and the log argument
                    // increments step once more before that transition.
                    if (bleStepIds[++step] != 1) {
                        Logger2.debug(TAG,"Ble pairing ready sub event  " + bleStepIds[++step])
                        transitionTo(phaseTwoAfterCreate)
                    }
                }
                -2 -> {}
                -128, -3, -1 -> flow.failAndReset(21004)
            }
        }

        /**
         * Handles class 0x02 codes: 3 fails the flow, 4 resets the UWB manager, and all other
         * codes are ignored.
         */
        private fun handleDkSubResult(param: Byte) {
            when (param.toInt()) {
                3 -> {
                    flow.failAndReset(21004)
                }
                4 -> {
                    uwbManager?.reset()
                }
            }
        }

        /**
         * Same framing as in PhaseTwoAfterCreate, except that both class 0x01 and class 0x02 are
         * handled here.
         */
        private fun handleDkNotify(type: Int, content: ByteArray?) {
            if (this@CarKeyPairingStateMachine.type != 2) {
                return
            }

            if (type.toByte() == 17.toByte() && content != null) {
                val buffer = ByteBuffer.wrap(content)
                val classId = buffer.get()
                when (classId) {
                    0x01.toByte() -> {
                        this.handleDkResult(buffer.get())
                    }
                    0x02.toByte() -> {
                        this.handleDkSubResult(buffer.get())
                    }
                }
                return
            }
            Logger2.debug(TAG,"handleDkNotifyEvent parameter invalid")
        }


        /**
         * Ignored in type 1 sessions. Bundle.getByte returns 0 for a missing key, which matches no
         * case. Code 4 requires the reported keyId to equal endpoint.keyId, and code 7 always
         * fails the flow.
         */
        private fun handleNfcHciEvent(param: Bundle) {
            Logger2.info(TAG,stateName() + " handleNfcHciEvent ")
            if (type == 1) {
                return
            }
            val transactionCode = param.getByte("transactionCode")
            val keyId = param.getByteArray("keyId")

            when (transactionCode.toInt()) {
                4 -> {
                    if (keyId == null || !keyId.contentEquals(endpoint.keyId!!)) {
                        flow.failAndReset(21004)
                    }
                }
                7 -> flow.failAndReset(21004)
            }
        }

        /**
         * Only logs when the step is not 1; it never changes state or step.
         */
        private fun handleStepCheck(param: Int, content: ByteArray) {
            if (this@CarKeyPairingStateMachine.type == 2) {
                if (bleStepIds[step] != 1) {
                    Logger2.debug(TAG,stateName() + " step error")
                }
            }
        }

        override fun processMessage(msg: Message?): Boolean {
            Logger2.debug(TAG,stateName() + " processMessage")
            if (null == msg) {
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage " + " " + eventName(msg.what))
            when (msg.what) {
                4 -> this@CarKeyPairingStateMachine.transitionByCommand(msg.arg1) // 接收到一个就绪消息时状态转移
                7 -> handleBleApdu(msg.arg2, msg.obj as ByteArray)
                10 -> handleDkNotify(msg.arg2, msg.obj as ByteArray)
                9 -> handleStepCheck(msg.arg2, msg.obj as ByteArray)
                8 -> handleUwbRangingServicePdu(msg.arg2, msg.obj as ByteArray)
                5 -> handleNfcHciEvent(msg.obj as Bundle)
                11 -> step = handleBondStateChange(msg.arg2, step)
                else -> return false
            }
            return true
        }
    }

    /**
     * Waits for the vehicle to confirm the paired key. Depending on the key tracking config, it
     * then either finishes pairing directly or moves on to PhaseFour, and it reports 2005 on
     * entry.
     */
    inner class PhaseThree: BaseState() {
        private var step = 0

        override fun enter() {
            Logger2.info(TAG,stateName() + " enter")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_THREE"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_THREE"
            flow.mResultCallback.onEnd(2005)
            step = 0
            if (seService != null) {
                seService!!.deInit()
            }
            seService = null
            seBusy = false
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
            step = 0
            if (seService != null) {
                seService!!.deInit()
            }
            seService = null
            seBusy = false
        }

        /**
         * Since enter clears seBusy, code 0 acts only after handleBleApdu has claimed the service
         * in this phase. In that case the machine moves to PhaseFour and the service is released.
         * Code -122 shows a short toast asking the user to move into the vehicle and then fails
         * the flow.
         */
        private fun handleDkResult(param: Byte) {
            when (param.toInt()) {
                0 -> {
                    if (!seBusy) {
                        return
                    }
                    this@CarKeyPairingStateMachine.transitionTo(phaseFour)
                    if (seService != null) {
                        seService!!.deInit()
                    }
                    seService = null
                }
                -2 -> {
                }
                -122 -> {
                    Toast.makeText(AppUtil.getAppContext(), "手机不在车里，配对暂停，请移步车内", Toast.LENGTH_SHORT).show()
                    flow.failAndReset(21004)
                }
                -128, -1 -> {
                    flow.failAndReset(21004)
                }
                else -> Logger2.debug(TAG,"Ble pairing fail")
            }
        }

        private fun handleDkSubResult(param: Byte) {
            when (param.toInt()) {
                3 -> flow.failAndReset(21004)
                4 -> uwbManager?.reset()
            }
        }

        /**
         * Code 14 with 2 or 4 bytes of addition data starting with 01 81 counts as success; for
         * example, the bytes 01 81 00 00 mark UWB as started and call handleThreeSuccess. Code 7
         * records a vehicle authentication failure. Code 4 fails the flow unless the reported
         * keyId equals endpoint.keyId.
         */
        private fun handleNfcHciEvent(param: Bundle?) {
            if (param == null) {
                return
            }
            val transactionCode = param.getByte("transactionCode")
            val keyId = param.getByteArray("keyId")
            val additionData = param.getByteArray("additionData")
            Logger2.info(TAG,stateName() + " handleNfcHciEvent additionData is " + ByteUtils.toHex(additionData))

            if (transactionCode.toInt() == 14 && additionData != null &&
                    (additionData.size == 2 || additionData.size == 4)) {
                if (additionData[0] == 0x01.toByte() &&
                        additionData[1] == 0x81.toByte()) {
                    uwbStarted = true
                    this.handleThreeSuccess()
                }
            } else if (transactionCode.toInt() == 7) {
                DigitalKeyStatistics.postInitCode = "CODE_VEHICLE_AUTH_FAIL"
                this@CarKeyPairingStateMachine.flow.failAndReset(21004)
            } else if (transactionCode.toInt() == 4) {
                Logger2.debug(TAG,"mEndpointData.keyId= " + ByteUtils.toHex(endpoint.keyId))
                if (keyId == null || !keyId.contentEquals(endpoint.keyId!!)) {
                    Logger2.error(TAG,"endpoint key is is error")
                    DigitalKeyStatistics.postInitCode = "CODE_KEY_ID_NOT_MATCH"
                    flow.failAndReset(21004)
                }
            }
        }

        /**
         * When key tracking is off, the key becomes active right away. When it is on, PhaseFour
         * handles tracking before the key is activated.
         */
        private fun handleThreeSuccess() {
            if (!endpoint.deviceConfiguration.sharingConfiguration.keyTrackingConfig) {
                Logger2.info(TAG,stateName() + " three success")
                endpoint.status = "STATUS_ACTIVE"
                this@CarKeyPairingStateMachine.pairingSuccess()
            } else {
                Logger2.info(TAG,stateName() + " transitState to fourth")
                this@CarKeyPairingStateMachine.transitionTo(phaseFour)
            }
        }

        private fun handleDkNotify(type: Int, content: ByteArray?) {
            if (this@CarKeyPairingStateMachine.type != 2) return

            if (type.toByte() == 17.toByte() && content != null) {
                val buffer = ByteBuffer.wrap(content)
                val classId = buffer.get()
                when (classId) {
                    0x01.toByte() -> {
                        this@PhaseThree.handleDkResult(buffer.get())
                    }
                    0x02.toByte() -> {
                        this@PhaseThree.handleDkSubResult(buffer.get())
                    }
                }
                return
            }
            Logger2.debug(TAG,"handleDkNotifyEvent parameter invalid")
        }

        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage  " + eventName(msg.what))

            when (msg.what) {
                4 -> this@CarKeyPairingStateMachine.transitionByCommand(msg.arg1) // 接收到一个就绪消息时状态转移
                7 -> handleBleApdu(msg.arg2, msg.obj as ByteArray)
                11 -> step = handleBondStateChange(msg.arg2, step)
                10 -> this@PhaseThree.handleDkNotify(msg.arg2, msg.obj as ByteArray)
                // Only ranging sub-type 7 is acted on here: it resets the UWB manager when one
                // exists and fails the flow.
                8 -> {
                    if (msg.arg2.toByte() == 7.toByte()) {
                        if (uwbManager != null) {
                            uwbManager!!.reset()
                        }
                        flow.failAndReset(21004)
                    }
                }
                // An NFC APDU at this stage is refused with the default response, and the reason
                // is recorded.
                2 -> {
                    DigitalKeyStatistics.postInitCode = "CODE_RECEIVE_HCE_UNWANTED"
                    flow.onCallbackDone(ApduProcessor.ApduResponse(ApduResponses.DEFAULT_RESPONSE, 3), 1)
                }
                5 -> {
                    this@PhaseThree.handleNfcHciEvent(msg.obj as Bundle)
                }
                else -> return false
            }
            return true
        }
    }

    /**
     * Tracks the key online and writes the tracking results to the SE. pendingCount counts the
     * first 69 69 HCI report and is not reset on exit.
     */
    inner class PhaseFour: BaseState() {
        private var step = 0
        private var pendingCount = 0

        override fun enter() {
            Logger2.info(TAG,stateName() + " enter ")
            DigitalKeyStatistics.phase = "PHASE_PAIRING_FOUR"
            DigitalKeyStatistics.stage = "COMMAND_PAIRING_FOUR"
            flow.mResultCallback.onEnd(2006)
            handlePairingEnter()
        }

        override fun exit() {
            Logger2.info(TAG,stateName() + " exit")
            step = 0
            if (seService != null) {
                seService!!.deInit()
            }
            seService= null
            seBusy = false
        }

        /**
         * handlePairingEnter clears seBusy when it finishes, so code 0 completes pairing only
         * after a later BLE SE APDU has claimed the service again. Codes -122, -128 and -1 fail
         * the flow, and code -2 is ignored.
         */
        private fun handlePairingResult(param: Byte) {
            when (param.toInt()) {
                0 -> {
                    if (!seBusy) {
                        return
                    }
                    endpoint.status = "STATUS_ACTIVE"
                    pairingSuccess()
                }
                -2 -> {
                }
                -122 -> flow.failAndReset(21004)
                -128, -1 -> flow.failAndReset(21004)
                else -> Logger2.debug(TAG,"Ble pairing fail")
            }
        }

        private fun handleNfcDkResult(param: Byte) {
            when (param.toInt()) {
                3 -> {
                    flow.failAndReset(21004)
                }
                4 -> uwbManager?.reset()
            }
        }

        private fun handleDkNotify(type: Int, content: ByteArray?) {
            if (this@CarKeyPairingStateMachine.type != 2) {
                return
            }

            if (type.toByte() == 17.toByte() && content != null) {
                val buffer = ByteBuffer.wrap(content)
                val classGroup = buffer.get()
                when (classGroup) {
                    0x01.toByte() -> this@PhaseFour.handlePairingResult(buffer.get())
                    0x02.toByte() -> this@PhaseFour.handleNfcDkResult(buffer.get())
                }
                return
            }
            Logger2.debug(TAG,"handleDkNotifyEvent parameter invalid")
        }

        /**
         * Unlike PhaseThree, ranging sub-type 7 here only resets the UWB manager and does not fail
         * the flow.
         */
        private fun handleUwbEvent(from: Int, param: ByteArray) {
            if (from.toByte() == 7.toByte()) {
                uwbManager?.reset()
            }
        }

        /**
         * Ignored unless the session is type 1. Codes 14 and 15 need 2 or 4 bytes of addition data
         * starting with 01. A second byte of 90 activates the key, sends a key status broadcast
         * with 1 and finishes, while 91 fails the flow.
         */
        private fun handleNfcHciEvent(param: Bundle?) {
            if (param == null) {
                return
            }
            if (this@CarKeyPairingStateMachine.type != 1) {
                return
            }
            Logger2.info(TAG,stateName() + " handleNfcHciEvent ")
            val transactionCode = param.getByte("transactionCode")
            val additionData = param.getByteArray("additionData")
            if (additionData != null) {
                Logger2.info(TAG,"additionData is " + ByteUtils.toHex(additionData))
            }
            when (transactionCode.toInt()) {
                14, 15 ->
                    if (additionData != null && (additionData.size == 2 ||
                                    additionData.size == 4) &&
                            additionData[0] == 0x01.toByte()) {
                        if (additionData[1] == 0x90.toByte()) {
                            endpoint.status = "STATUS_ACTIVE"
                            BroadcastUtils.sendKeyStatusBroadcast(AppUtil.getAppContext(), ByteUtils.toHex(endpoint.keyId!!), 1)
                            pairingSuccess()
                        } else if (additionData[1] == 0x91.toByte()) {
                            DigitalKeyStatistics.postInitCode = "CODE_P2_IS_91"
                            flow.failAndReset(21004)
                        }
                    }
                13 -> {
                    // The first 01 69 69 report is only counted. A later one finishes pairing, but
                    // only when tracking has left the endpoint in STATUS_INACTIVE_TRACKED.
                    if (additionData != null && additionData.size == 2 &&
                            additionData[0] == 0x69.toByte() && additionData[1] == 0x69.toByte()) {
                        if (this@PhaseFour.pendingCount > 0) {
                            if (endpoint.status == "STATUS_INACTIVE_TRACKED") {
                                pairingSuccess()
                            }
                        } else {
                            ++this@PhaseFour.pendingCount
                        }
                    }
                }
            }
        }

        /**
         * 1. Get opaque data if it is still missing
         * 2. Create the encryption key if token retrieval config is 1
         * 3. Track key
         * 4. Write receipt, then slot id and confidential data depending on token retrieval config
         * */
        private fun handlePairingEnter() {
            // Releases the PhaseTwoCreate worker from a separate thread; if that worker never
            // created a latch, the safe call skips the countDown.
            thread {
                resetLatch?.countDown()
            }
            PhaseFourHandlePairingEnterAction(this@CarKeyPairingStateMachine)()
            // The listen tech mask stays at 0 while the SE is being written, and every return path
            // below sets it back to 7.
            NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 0)
            val endpoint = endpoint
            Logger2.debug(TAG,"mEndpointData.opaqueDataGetFromDKF=" + endpoint.opaqueDataGetFromDKF)
            // Opaque data is fetched only when it did not come through opaqueDataGetFromDKF and
            // sigBits[3] is set. A null result fails the whole pairing.
            if (!endpoint.opaqueDataGetFromDKF && endpoint.mailBoxMapping.sigBits[3] != null) {
                // Get opaque data
                val opaqueData = GetOpaqueDataTask(
                        endpoint,
                        AppUtil.getAppContext(),
                        Scp03Executors.createCccExecutor()
                ).getOpaqueData()
                if (opaqueData == null) {
                    Logger2.error(TAG," GetOpaqueDataTask fail, reset()")
                    DigitalKeyStatistics.postInitCode = "CODE_GET_OPAQUE_DATA_FAIL"
                    NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                    flow.failAndReset(21004)
                    return
                }
                endpoint.opaqueDKAttestation = opaqueData
            }
            // From here on, every later failure still ends in pairingSuccess, but with a status
            // other than STATUS_ACTIVE, so the cloud ACTIVATE call in pairingSuccess is skipped.
            endpoint.status = "STATUS_UNTRACKED"
            val tokenRetrievalConfig = endpoint.deviceConfiguration.sharingConfiguration.tokenRetrievalConfig
            Logger2.debug(TAG,"tokenRetrievalConfig: $tokenRetrievalConfig")
            // The config value decides what gets written. A value of 1 creates an encryption key,
            // writes the slot id and writes confidential data. A value of 3 writes only the slot
            // id, and any other value writes neither.
            if (tokenRetrievalConfig == 1.toByte()) {
                val attestation = CreateEncryptionKeyTask(
                        endpoint.keyId!!,
                        AppUtil.getAppContext(),
                        Scp03Executors.createCccExecutor()
                ).createEncryptionKey()
                if (attestation == null) {
                    Logger2.error(TAG,"encryptionKeyAttestation is null")
                    DigitalKeyStatistics.postInitCode = "CODE_ATTESTATION_IS_NULL"
                    NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                    flow.failAndReset(21004)
                    return
                }
                endpoint.encryptionAttestation = attestation
                Logger2.debug(TAG,"encryption attestation: " + ByteUtils.toHex(endpoint.encryptionAttestation))
            }

            // A null or empty tracking response still ends pairing. The endpoint is left in
            // STATUS_UNTRACKED, and owner keys are saved through CarKeyUnTrackEndpointHelper.
            val trackingKeyRsp = TrackKeyNetTask().execute(endpoint)
            endpoint.keyTrackResponse = trackingKeyRsp

            Logger2.debug(TAG,"track response = " + ByteUtils.toHex(endpoint.keyTrackResponse))
            if (endpoint.keyTrackResponse == null || endpoint.keyTrackResponse!!.size == 0) {
                Logger2.error(TAG,"track key online failed, pairing failed")
                NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                if (endpoint.type == "OWNER") {
                    CarKeyUnTrackEndpointHelper.save(endpoint)
                }
                pairingSuccess()
                return
            }

            // update endpoint status
            endpoint.status = "STATUS_INACTIVE_TRACKED"
            // A failed receipt write saves owner keys as inactive, ends pairing and returns the
            // machine to IdleState.
            if (!WriteReceiptTask(endpoint.keyId!!,
                            endpoint.keyTrackResponse!!,
                            endpoint.mailBoxMapping.sigBits[3]!!,
                            endpoint.mailBoxMapping.signalingBitmapOffset,
                            AppUtil.getAppContext(),
                            Scp03Executors.createCccExecutor()).writeReceipt()
            ) {
                Logger2.error(TAG,"WriteReceiptTask fail")
                NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                if (endpoint.type == "OWNER") {
                    CarKeyInactiveEndpointHelper.save(endpoint)
                }
                pairingSuccess()
                this@CarKeyPairingStateMachine.transitionTo(idleState)
                return
            } else {
                if (tokenRetrievalConfig == 1.toByte() ||
                        tokenRetrievalConfig == 3.toByte()) {
                    // The slot id is sent as a TLV element with the tag intsToBytes(78) and
                    // endpoint.endpointConfiguration.initKeySlot as its value.
                    val tlvElement = TlvElement(
                            ByteUtils.intsToBytes(78),
                            endpoint.endpointConfiguration.initKeySlot!!
                    ).encode()
                    // Only an exact two-byte reply of 90 00 counts as success. Any other reply
                    // saves owner keys as inactive, ends pairing and returns to IdleState.
                    if (!SetUpEndpointTask(
                                    endpoint.keyId!!,
                                    tlvElement,
                                    AppUtil.getAppContext(),
                                    Scp03Executors.createCccExecutor())
                                    .setUpEndpoint().contentEquals(ByteUtils.intsToBytes(0x90, 0x00))
                    ) {
                        Logger2.error(TAG,"set slot id fail")
                        if (endpoint.type == "OWNER") {
                            CarKeyInactiveEndpointHelper.save(endpoint)
                        }
                        NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                        pairingSuccess()
                        this@CarKeyPairingStateMachine.transitionTo(idleState)
                        return
                    }
                    Logger2.debug(TAG,"set slot id success")
                }
                if (tokenRetrievalConfig == 1.toByte()) {
                    // The confidential data is written at offset bytes 00 00, using the endpoint's
                    // ephemeral public key and its confidential mailbox data.
                    if (!SetConfidentialDataTask(
                                    endpoint.keyId!!,
                                    ByteUtils.intsToBytes(0, 0),
                                    endpoint.ephemeralPublicKey!!,
                                    endpoint.confidentialMailboxData!!,
                                    AppUtil.getAppContext(),
                                    Scp03Executors.createCccExecutor()
                            ).setConfidentialData()
                    ) {
                        Logger2.error(TAG,"set confidential data fail")
                        if (endpoint.type == "OWNER") {
                            CarKeyInactiveEndpointHelper.save(endpoint)
                        }
                        NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
                        pairingSuccess()
                        this@CarKeyPairingStateMachine.transitionTo(idleState)
                        return
                    }
                    Logger2.debug(TAG,"set confidential data success")
                }
                // Once every write has succeeded, the owner key's inactive record is removed,
                // looked up by keyId in hex.
                if (endpoint.type == "OWNER") {
                    CarKeyInactiveEndpointHelper.delete(ByteUtils.toHex(endpoint.keyId))
                }

            }
            // This path does not call pairingSuccess. Completion comes later, from
            // handlePairingResult or from the HCI events, while the SE service is released here
            // and seBusy is cleared.
            endpoint.keyTrackResponse = null
            if (seService != null) {
                seService!!.deInit()
            }
            seService = null
            seBusy = false
            NfcUtil.invokeSetABFListenTechMask(AppUtil.getAppContext(), 7)
        }

        /**
         * Reads messages the same way as PhaseThree but logs msg.what as a number. NFC APDUs are
         * refused, and bond changes only fail the flow on BOND_NONE.
         */
        override fun processMessage(msg: Message?): Boolean {
            if (msg == null) {
                return false
            }
            Logger2.info(TAG,stateName() + " processMessage " + msg.what)
            when (msg.what) {
                4 -> this@CarKeyPairingStateMachine.transitionByCommand(msg.arg1) // 接收到一个就绪消息时状态转移
                7 -> handleBleApdu(msg.arg2, msg.obj as ByteArray)
                10 -> handleDkNotify(msg.arg2, msg.obj as ByteArray)
                8 -> handleUwbEvent(msg.arg2, msg.obj as ByteArray)
                5 -> handleNfcHciEvent(msg.obj as Bundle)
                2 -> {
                    DigitalKeyStatistics.postInitCode = "CODE_RECEIVE_HCE_UNWANTED"
                    flow.onCallbackDone(ApduProcessor.ApduResponse(ApduResponses.DEFAULT_RESPONSE, 3), 1)
                }
                11 -> step = handleBondStateChange(msg.arg2, step)
                else -> return false
            }
            return true
        }

    }
}
