/*
 * Runs a per-key request flow as a three-state machine on the given Looper. The idle state takes
 * an app request and runs executeUa. On success it sends a function/action command and moves to
 * the request state. The request state answers a challenge by hashing it with the stored function
 * and action IDs. It passes that hash to DataSender.transmitData and sends back a signed command,
 * while a 20-second timer armed on entry returns to idle and reports status 19 if nothing ends the
 * request first. Vehicle event messages carry TLV data that picks the next state and is forwarded
 * to RkeSessionCallback. requestAppName, set by the idle state, ties later callbacks and
 * continue/abort requests to the app that started the flow.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVNode
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.manager.CarKeyUAManager
import com.oplus.cardigitalkey.dkf.rke.RkeSessionCallback
import com.oplus.cardigitalkey.dkf.storage.CarKeyEndpointSettingHelper
import com.oplus.cardigitalkey.utils.CardApduBuilder
import com.oplus.cardigitalkey.utils.Logger
import message.CarKeyMessageFormat
import message.CarKeyRkeEvent
import statemachine.CarKeyStateHandler
import statemachine.IState
import statemachine.State

class CarKeyRkeStateMachine(
    private val context: Context,
    private val keyId: String,
    private val dataSender: DataSender,
    looper: Looper,
    private val carKeySessionObservable: RkeSessionCallback
) : CarKeyStateHandler("CarKeyRkeStateMachine", looper) {
    companion object {
        /**
         * Delay in milliseconds (20 × 1000 = 20,000) between entering the request state and the
         * recover timeout firing.
         */
        private const val RKE_INTERVAL = 20 * 1000L
        /**
         * The what value used both to post the timeout in onEnter and to cancel it in onExit, so
         * the two must stay equal.
         */
        private const val MESSAGE_RECOVER_TIMEOUT = 32
        private const val TAG = "CarKeyRkeStateMachine"
    }

    /**
     * sendData pushes bytes out with no result. transmitData returns the TLV used to build the
     * signed command, and the request state treats a null return as a failure.
     */
    interface DataSender {
        fun sendData(data: ByteArray)
        fun transmitData(context: Context, keyId: String, secureToken: Boolean, data: ByteArray): TLVObject?
    }

    /**
     * Set on every idle request and not cleared here. Status callbacks are skipped while it is
     * null, and continue/abort requests from any other app are refused with code 30028.
     */
    private var requestAppName: String? = null

    /**
     * Timeout handler kept apart from the state machine's own handler. arg1 and arg2 hold the
     * function and action IDs copied when the timer was armed, so the status 19 report names the
     * request that timed out. Returning true marks the message consumed.
     */
    private val handler = Handler(looper) { //重试超时
        val appName = requestAppName
        if (appName != null) {
            carKeySessionObservable.onExecutionStatus(appName, it.arg1, it.arg2, 19)
        }
        // The timer is armed on entering the request state and cancelled on leaving it, so this
        // transition only follows a request that got no final result in time.
        transitionWithDelay(-3, idleState)
        Logger.debug(TAG, "recover timing")
        true
    }

    private val idleState = RkeIdleState()
    private val requestState = RkeRequestState()
    private val continueState = RkeContinueState()

    /**
     * All three states are registered before the machine runs, and idle is the starting state, so
     * isInIdleState is true right after start.
     */
    init {
        Logger.debug(TAG, "rke state machine init")
        addState(idleState)
        addState(requestState)
        addState(continueState)
        initialState = idleState
    }

    inner class RkeIdleState : BaseState() {
        /**
         * Handles app requests (what 1) and vehicle event notifications (what 17). Any other what
         * goes to the base state.
         */
        override fun processMessage(block: Message?): Boolean {
            if (block == null) return false
            return try {
                when (block.what) {
                    1 -> {
                        val rkeRequest = block.obj as RkeRequest
                        handleAppRkeRequestEvent(rkeRequest)
                        true
                    }
                    17 -> {
                        // The block returns false, so an event in idle never changes state; only
                        // the subscription callbacks in handleChangeRkeStatusSubscription take
                        // effect.
                        handleVehicleStatusChangedSubEvent(this, block.obj as CarKeyMessageFormat) {
                            false
                        }
                        // Reported as not handled even after the subscription data has been
                        // forwarded.
                        false
                    }
                    else -> super.processMessage(block)
                }
            } catch (e: Throwable) {
                // Catches any Throwable, for example a failed cast of block.obj, and reports the
                // message as not handled instead of letting it escape the looper.
                logProcessingError(this, block, e)
            }
        }

        private fun executeUa(
            request: RkeRequest, block: CarKeyEndpointSettingHelper.CarKeyEndpointSetting.(Int) -> Unit
        ) {
            // The executeUa result may arrive on another thread. Posting to the state machine's
            // handler makes block, and the transitions it triggers, run on the looper thread with
            // the endpoint setting as receiver.
            CarKeyUAManager.getOrCreateInstance(context).executeUa(keyId) { setting, result ->
                getHandler().post {
                    Logger.debug(TAG, "executeUa ${setting.keyId} $result")
                    block(setting, result)
                }
            }
        }

        /**
         * Maps the executeUa result to one of three outcomes. 0 sends the function/action command,
         * moves to the request state and reports 0. 1 reports 30039. Anything else reports 30026.
         * In both failure cases the machine stays idle.
         */
        private fun handleAppRkeRequestEvent(request: RkeRequest) {
            // 记录发起请求的app
            requestAppName = request.appName
            Logger.debug(TAG, "rke request ${request.requestType}")
            executeUa(request) { result ->
                Logger.debug(TAG, "rke request executeUa = $result")
                when (result) {
                    0 -> {
                        val sendData = CardApduBuilder.buildFunctionParamCommand(
                            request.functionId, request.actionId
                        )
                        // The IDs must be stored before the transition: onEnter copies them into
                        // the timeout message, and the challenge hash and failure status use them.
                        requestState.setFunctionId(request.functionId)
                        requestState.setActionId(request.actionId)

                        // The transition is requested before the command goes out, so the
                        // vehicle's reply (what 16 or 17) is meant for the request state.
                        transitionWithDelay(
                            -3, requestState
                        )
                        dataSender.sendData(CarKeyMessageFormat.classToByteArray(sendData))
                        Logger.debug(TAG, "handleAppRkeRequestEvent sendData")
                        // 0 only means the command was sent; the vehicle's outcome comes later
                        // through onExecutionStatus.
                        request.callback.invoke(0)
                    }
                    1 -> request.callback.invoke(30039)
                    else -> {// 失败或KEY_TYPE_UNSUPPORT
                        request.callback.invoke(30026)
                    }
                }
            }
        }
    }

    inner class RkeRequestState : BaseState() {
        /**
         * Both stay -1 until the idle state sets them, and they keep the last request's values
         * across later entries.
         */
        private var functionId=-1;
        private var actionId=-1;

        fun setFunctionId(functionId : Int){
            this.functionId= functionId;
        }
        fun setActionId(actionId:Int){
            this.actionId= actionId;
        }


        private fun handleAppRkeAuthenticationRequest(data:CarKeyMessageFormat) {
            val challenge = data.data
            // SHA-256 over the challenge bytes, then functionId encoded in 2 bytes, then actionId
            // in 1 byte. A functionId above 0xFFFF cannot fit this layout.
            val tokenHash = CardApduBuilder.sha256Of(
                //functionID.actionID
                challenge,
                TLV.createNumberValue(functionId, 2).asByteArray(),
                TLV.createNumberValue(actionId, 1).asByteArray()
            )
            Logger.debug(TAG, "handleAppRkeAuthenticationRequest.signature")
            // secureToken is false, and the same hash is later placed in the signed command beside
            // the returned TLV.
            val transmissionObj = dataSender.transmitData(context, keyId, false, tokenHash)
            if (transmissionObj != null) {
                // Logs each child node only; nothing here changes what is sent.
                transmissionObj.forEach { tag, value ->
                    if (value is TLVNode) {
                        Logger.debug(
                            TAG,
                            "handleAppRkeAuthenticationRequest = tag = ${tag.asByteArray().toHexString()}, value = ${value.asByteArray().toHexString()}"
                        )
                    }
                }
                Logger.debug(
                    TAG,
                    "handleAppRkeAuthenticationRequest.sendData ${transmissionObj.asByteArray().toHexString()}"
                )
                dataSender.sendData(
                    CarKeyMessageFormat.classToByteArray(
                        CardApduBuilder.buildSignedCommand(
                            transmissionObj,
                            tokenHash,
                            false
                        )
                    )
                )
            } else {
                // When transmitData returns null, a one-byte command is sent instead of a
                // signature. Status 16 is reported to the requesting app, and the machine returns
                // to idle, whose entry path goes through this state's onExit and so cancels the
                // timer.
                dataSender.sendData(
                    CarKeyMessageFormat.classToByteArray(
                        CardApduBuilder.buildSingleByteCommand(
                            (-2).toByte()
                        )
                    )
                )

                requestAppName?.run {
                    carKeySessionObservable.onExecutionStatus(
                        this,
                        functionId,
                        actionId,
                        16
                    )
                }
                transitionTo(idleState)
                Logger.debug(TAG, "handleAppRkeAuthenticationRequest: error")
            }

        }


        override fun onEnter() {
            super.onEnter()
            // Message.obtain(handler) targets the timeout handler, not the state machine, so the
            // timeout bypasses processMessage entirely.
            val message = Message.obtain(handler).apply {
                this.what = MESSAGE_RECOVER_TIMEOUT
                this.arg1 = functionId
                this.arg2 = actionId
            }
            handler.sendMessageDelayed(message, RKE_INTERVAL)
            Logger.debug(TAG, "start timing：${System.currentTimeMillis()}")
        }

        override fun onExit() {
            super.onExit()
            // Without this cancel, a stale timeout from an earlier request could pull a later flow
            // back to idle and report status 19 for it.
            handler.removeMessages(MESSAGE_RECOVER_TIMEOUT)
            Logger.debug(TAG, "exit timing")
        }

        /**
         * what 16 is always an authentication challenge. what 17 is either a challenge in disguise
         * or a vehicle event whose TLV decides the next state.
         */
        override fun processMessage(rkeRequest: Message?): Boolean {
            if (rkeRequest == null) return false
            try {
                when (rkeRequest.what) {
                    16 -> {
                        Logger.debug(TAG, "RkeRequestState:MESSAGE_TYPE_RKE_AUTH_RQ")
                        handleAppRkeAuthenticationRequest(rkeRequest.obj as CarKeyMessageFormat)
                        return true
                    }
                    17 -> {
                        Logger.debug(TAG, "RkeRequestState:MESSAGE_TYPE_RKE_AUTH_RQ")
                        var data = rkeRequest.obj as CarKeyMessageFormat
                        // A what 17 message with header 5 and payload 20 is treated as a
                        // challenge. Header 3 with payload 17 goes on to event parsing instead.
                        if (data.header.toInt() == 5 && data.payload.toInt() == 20) {
                            handleAppRkeAuthenticationRequest(data)
                            return true
                        }

                        // Returns the block's result only when a category 4 TLV was parsed;
                        // otherwise false and the state is unchanged.
                        return handleVehicleStatusChangedSubEvent(
                            this,
                            data,
                            ::handleAppRkeRequestResponse
                        )
                    }
                    else -> return super.processMessage(rkeRequest)
                }
            } catch (e: Throwable) {
                return logProcessingError(this, rkeRequest, e)
            }
        }

        /**
         * Walks the top-level tags in order. For 0x7F71, status 0 goes to idle, status 1 goes to
         * the continue state and any other status goes to idle. For 0x7F75, the confirmation data
         * is forwarded. The block's Boolean is dropped, and this always returns true.
         */
        private fun handleAppRkeRequestResponse(it: TLVObject): Boolean {
            it.forEach { tag, _ ->
                when (tag.asInt()) {
                    0x7F71 -> handleRkeFunctionExecutionStatus(it) { _, result ->
                        Logger.debug(TAG, "handleAppRkeRequestResponse: status = $result")
                        when (result) {
                            0 -> { //请求成功
                                transitionTo(idleState)
                                true
                            }
                            1 -> { // 等待确认
                                transitionTo(continueState)
                                true
                            }
                            else -> { //设备出错
                                transitionTo(idleState)
                                false
                            }
                        }
                    }
                    0x7F75 -> handleRkeContinueActionResponse(it)
                    else -> {}
                }
            }
            return true
        }
    }

    inner class RkeContinueState : BaseState() {
        /**
         * Accepts continue (what 2) and abort (what 3) requests from the app and vehicle events
         * (what 17). It stays here until a 0x7F71 status arrives.
         */
        override fun processMessage(rkeRequest: Message?): Boolean {
            if (rkeRequest == null) return false
            try {
                return when (rkeRequest.what) {
                    2 -> {
                        handleAppRkeContinueAction(rkeRequest.obj as RkeRequest)
                        true
                    }
                    3 -> {
                        handleAppRkeAbortAction(rkeRequest.obj as RkeRequest)
                        true
                    }
                    17 -> {
                        handleVehicleStatusChangedSubEvent(
                            this,
                            rkeRequest.obj as CarKeyMessageFormat,
                            ::handleAppRkeRequestResponse
                        )
                    }
                    else -> super.processMessage(rkeRequest)
                }
            } catch (e: Throwable) {
                return logProcessingError(this, rkeRequest, e)
            }
        }

        /**
         * Refuses a different app first (30028), then missing data (30027). It uses the IDs in the
         * new request, not the ones stored in the request state. Code 0 means the command was
         * sent, and the state does not change here.
         */
        private fun handleAppRkeContinueAction(request: RkeRequest) {
            val arbitraryData = request.arbitraryData
            Logger.debug(
                TAG,
                "handleAppRkeContinueAction: functionId = ${request.functionId}, actionId = ${request.actionId}, arbitraryData = ${arbitraryData?.toHexString()}"
            )
            if (request.appName != requestAppName) {
                request.callback.invoke(30028)
                return
            }
            if (arbitraryData == null) {
                request.callback.invoke(30027)
                return
            }

            val sendData = CardApduBuilder.buildArbitraryDataCommand(
                request.functionId, request.actionId, arbitraryData
            )
            dataSender.sendData(CarKeyMessageFormat.classToByteArray(sendData))
            request.callback.invoke(0)
        }

        /**
         * Same app check as continue. The machine stays in this state until the vehicle reports a
         * 0x7F71 status.
         */
        private fun handleAppRkeAbortAction(request: RkeRequest) {
            if (request.appName != requestAppName) {
                request.callback.invoke(30028)
                return
            }
            val sendData = CardApduBuilder.buildIdCommand(request.functionId, request.actionId)
            dataSender.sendData(CarKeyMessageFormat.classToByteArray(sendData))
            request.callback.invoke(0)
        }

        /**
         * Here any 0x7F71 status, success or not, returns the machine to idle; 0x7F75 still
         * forwards confirmation data.
         */
        private fun handleAppRkeRequestResponse(it: TLVObject): Boolean {
            it.forEach { tag, _ ->
                when (tag.asInt()) {
                    0x7F71 -> handleRkeFunctionExecutionStatus(it) { _, _ ->
                        Logger.debug(TAG, "handleAppRkeRequestResponse transitionTo")
                        transitionTo(idleState)
                        true
                    }
                    0x7F75 -> handleRkeContinueActionResponse(it)
                    else -> {}
                }
            }
            return true
        }
    }

    /**
     * Shared by all three states to log entry and exit together with the thread name.
     */
    abstract inner class BaseState : State(this@CarKeyRkeStateMachine) {
        override fun onEnter() {
            super.onEnter()
            Logger.debug(TAG, "enter $name ${Thread.currentThread().name}")
        }

        override fun onExit() {
            super.onExit()
            Logger.debug(TAG, "exit $name ${Thread.currentThread().name}")
        }
    }


    /**
     * Logs the payload as hex for CarKeyMessageFormat or the function ID for RkeRequest; other
     * object types get only the base handling.
     */
    override fun onUnhandledMessage(msg: Message?) {
        super.onUnhandledMessage(msg)
        if (msg != null) {
            val obj = msg.obj
            if (obj is CarKeyMessageFormat) {
                val what = msg.what
                val array = CarKeyMessageFormat.classToByteArray(obj)
                Logger.debug(TAG, "unhandledMessage msg what : $what, obj : ${array.toHexString()}")
            } else if (obj is RkeRequest) {
                Logger.debug(
                    TAG,
                    "unhandledMessage msg what: ${msg.what} obj: ${obj.functionId}"
                )
            }
        }
    }

    /**
     * Compares by identity against the single continueState instance created in this machine.
     */
    fun isInContinueState(): Boolean = currentState == continueState

    /**
     * 状态机启动时处于idle状态
     */
    fun isInIdleState(): Boolean = currentState == idleState


    /**
     * Runs after the state's block for every parsed event, in any state. Each 0xA0 entry under
     * 0x7F72 → 0x30 yields onFunctionStatus with tag 0x80, tag 0x83 and optional 0xC0 data, and
     * 0x5F78 separately yields onSubscriptionStatus.
     */
    private fun handleChangeRkeStatusSubscription(obj: TLVObject) {
        Logger.debug(TAG, "handleChangeRkeStatusSubscription： ${obj.asByteArray().toHexString()}")
        if (obj.contains(0x7F72)) {
            obj.getAsTLVObject(0x7F72).getAsTLVObject(0x30).getAsTLVArray(0xA0)
                .forEach {
                    val tlv = it.asTLVObject()
                    val functionId = tlv.getAsInt(0x80)
                    val actionId = tlv.getAsInt(0x83)
                    val proprietaryData =
                        if (tlv.contains(0xC0)) tlv.getAsByteArray(0xC0) else null
                    Logger.debug(
                        TAG,
                        "7F72 handleChangeRkeStatusSubscription functionId = $functionId, actionId = $actionId" +
                                " ,proprietaryData = ${proprietaryData?.toHexString()}"
                    )
                    carKeySessionObservable.onFunctionStatus(functionId, actionId, proprietaryData)
                }
        }

        if (obj.contains(0x5F78)) {
            Logger.debug(
                TAG,
                "7F72->5f78 notifySubscriptionStatusChanged statusId = ${obj.getAsInt(
                    0x5F78
                )}"
            )
            carKeySessionObservable.onSubscriptionStatus(obj.getAsInt(0x5F78))
        }
    }

    /**
     * Always returns false, so callers report a failed message as not handled.
     */
    private fun logProcessingError(
        state: State, msg: Message?, e: Throwable?
    ): Boolean {
        Logger.error(TAG, "${state.name} data parsing error", e)
        return false
    }


    /**
     * Only a message with header 3 and payload 17 is parsed as an event, and only category 4 has
     * its subCode parsed as TLV. For example, header 3, payload 17 with category 2 returns false
     * without calling block or any callback.
     */
    private fun handleVehicleStatusChangedSubEvent(
        state: IState,
        messageObj: CarKeyMessageFormat,
        block: (TLVObject) -> Boolean
    ): Boolean {
        Logger.debug(
            TAG,
            "handleVehicleStatusChangedSubEvent: ${state.name} messageHeader = ${messageObj.header}, payload = ${messageObj.payload} ${
                messageObj.data.toHexString()
            }"
        )
        var tlv: TLVObject? = null
        val rkeEvent =
            if (messageObj.header.toInt() == 3 && messageObj.payload.toInt() == 17) {
                Logger.debug(TAG, "rkeEventNotify: data = ${messageObj.data.toHexString()}")
                CarKeyRkeEvent.parse(messageObj.data)
            } else {
                null
            }
        if (rkeEvent != null && rkeEvent.category.toInt() == 4) {
            Logger.debug(
                TAG,
                "rkeEventNotify: subCategory = ${rkeEvent.category} subCode= ${rkeEvent.subCode.toHexString()}"
            )
            tlv = TLV.parse(rkeEvent.subCode)
        }

        return if (tlv != null) {
            // The block runs before the subscription callbacks, so a state transition is requested
            // before function statuses are reported.
            val result = block(tlv)
            handleChangeRkeStatusSubscription(tlv)
            result
        } else {
            false
        }
    }

    /**
     * Returns false when 0x7F75 is absent. Otherwise it reads tags 0x80, 0x81 and 0x87 and passes
     * them to onEnduringConfirmation, but only when a requesting app is recorded.
     */
    private fun handleRkeContinueActionResponse(obj: TLVObject): Boolean {
        if (!obj.contains(0x7F75)) return false
        val object7f75 = obj.getAsTLVObject(0x7F75)
        val functionId = object7f75.getAsInt(0x80)
        val actionId = object7f75.getAsInt(0x81)
        val arbitraryData = object7f75.getAsByteArray(0x87)
        Logger.debug(
            TAG,
            "7f7f handleRkeContinueActionResponse: functionId = $functionId, actionId = $actionId, arbitraryData = ${arbitraryData.toHexString()}, object = ${object7f75.asByteArray()
                .toHexString()}"
        )
        requestAppName?.run {
            carKeySessionObservable.onEnduringConfirmation(this, functionId, actionId, arbitraryData)
        }
        return true
    }

    /**
     * Reads tags 0x80, 0x81 and 0x82 from 0x7F71 and reports them to the app before calling block.
     * The block receives keyId, not the app name, and its result is returned.
     */
    private fun handleRkeFunctionExecutionStatus(
        obj: TLVObject,
        block: (String, Int) -> Boolean
    ): Boolean {
        if (!obj.contains(0x7F71)) return false
        val object7F71 = obj.getAsTLVObject(0x7F71)
        val functionId = object7F71.getAsInt(0x80)
        val actionId = object7F71.getAsInt(0x81)
        val status = object7F71.getAsInt(0x82)
        Logger.debug(
            TAG,
            "7f71 handleRkeFunctionExecutionStatus functionId = $functionId, actionId = $actionId, status = $status"
        )
        requestAppName?.run {
            carKeySessionObservable.onExecutionStatus(this, functionId, actionId, status)
        }
        return block(keyId, status)
    }

    /**
     * The callback defaults to a no-op, so requests built without one drop their result codes.
     */
    class RkeRequest(
        val appName: String,
        val requestType: Int,
        val functionId: Int,
        val actionId: Int,
        val arbitraryData: ByteArray?,
        val callback: (Int) -> Unit = {}
    ) {
        // Equality uses only functionId, actionId and the content of arbitraryData. Two requests
        // from different apps with the same IDs and data are equal.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as RkeRequest

            if (functionId != other.functionId) return false
            if (actionId != other.actionId) return false
            // Two null arrays count as equal; null against non-null does not.
            if (arbitraryData != null) {
                if (other.arbitraryData == null) return false
                if (!arbitraryData.contentEquals(other.arbitraryData)) return false
            } else if (other.arbitraryData != null) return false

            return true
        }

        // Matches equals. For example, functionId 1, actionId 2 and null data give 31 × 1 + 2 =
        // 33, then 31 × 33 + 0 = 1023.
        override fun hashCode(): Int {
            var result = functionId
            result = 31 * result + actionId
            result = 31 * result + (arbitraryData?.contentHashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            // The callback is printed through the lambda's own toString, and arbitraryData through
            // contentToString.
            return "RkeRequest(appName=$appName, requestType=$requestType, functionId=$functionId, actionId=$actionId, arbitraryData=${arbitraryData?.contentToString()}, callback=$callback)"
        }
    }
}
