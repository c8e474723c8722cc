/*
 * Connects a BLE car-key connection to an RKE state machine that is created and started when first
 * used. Key messages from the connection go straight to the machine. RKE requests are posted onto
 * the machine's handler, where the machine's current state decides whether each request is passed
 * on or answered at once with an error code. The machine gets a signer that sends raw bytes back
 * over the connection. For real keys the signer signs data through secure element tasks; for
 * connections whose config key the test manager marks as a test key, it returns a fixed TLV
 * object.
 */
package com.oplus.cardigitalkey.dkf.rke

import android.content.Context
import apdu.exec.DkaExecutor
import app.carkey.provider.Scp03Executors
import app.cardkey.task.ManageUaTask
import app.cardkey.task.SignTask
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLV
import com.oplus.cardigitalkey.dkf.adpu.tlv.TLVObject
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyBleConnection
import com.oplus.cardigitalkey.dkf.ble.ccc.CarKeyRkeCallback
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.statemachine.ccc.CarKeyRkeStateMachine
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import message.CarKeyMessageFormat

/**
 * The context, the connection and the session callback are all passed into the state machine when
 * it is built.
 */
internal class CarKeyBleRkeStateMachineHelper(
    val context: Context,
    val carKeyBleConnection: CarKeyBleConnection,
    val carKeySessionObservable: RkeSessionCallback
) : CarKeyRkeCallback {
    /**
     * The type and message are passed on unchanged, and the first call here also creates and
     * starts the state machine.
     */
    override fun onKeyMessage(requestType: Int, carKeyMessageFormat: CarKeyMessageFormat) {
        stateMachine.sendMessage(requestType, carKeyMessageFormat)
    }

    override fun onRkeStateChanged(carKeyBleConnection: CarKeyBleConnection, rkeRequest: CarKeyRkeStateMachine.RkeRequest) {
        // The request is handled on the state machine's handler thread rather than the caller's,
        // so the state checks in handleRkeRequest and the sendMessage that follows run on that
        // thread.
        stateMachine.getHandler().post {
            handleRkeRequest(this, rkeRequest)
        }
    }

    companion object {
        /**
         * 按照业务类型，处理传入的请求对象
         */
        private fun handleRkeRequest(
            carKeyBleRkeStateMachineHelper: CarKeyBleRkeStateMachineHelper,
            rkeRequest: CarKeyRkeStateMachine.RkeRequest
        ) {
            Logger2.debug("CarKeyBleRkeStateMachineHelper", "requestRke(${carKeyBleRkeStateMachineHelper.stateMachine.getCurrentState().name}): $rkeRequest")
            // Type 1 is accepted only in the idle state, and types 2 and 3 only in the continue
            // state. Any other type gets -1 without the machine being touched. For example, a type
            // 2 request that arrives while the machine is idle gets 30024.
            when (rkeRequest.requestType) {
                1 -> {
                    Logger2.debug("CarKeyBleRkeStateMachineHelper", "carKeyRkeStateMachine.isRkeIdleState=${carKeyBleRkeStateMachineHelper.stateMachine.isInIdleState()}")
                    if (!carKeyBleRkeStateMachineHelper.stateMachine.isInIdleState()) {
                        // 不在空闲状态
                        rkeRequest.callback(30023)
                        return
                    }
                    // The literal 1 sent here equals requestType on this branch.
                    carKeyBleRkeStateMachineHelper.stateMachine.sendMessage(1, rkeRequest)
                }
                2 -> {
                    // Types 2 and 3 share the same rule; the request keeps its own type as the
                    // message code.
                    if (carKeyBleRkeStateMachineHelper.stateMachine.isInContinueState()) {
                        carKeyBleRkeStateMachineHelper.stateMachine.sendMessage(rkeRequest.requestType, rkeRequest)
                    } else {
                        rkeRequest.callback(30024)
                    }
                }
                3 -> {
                    if (carKeyBleRkeStateMachineHelper.stateMachine.isInContinueState()) {
                        carKeyBleRkeStateMachineHelper.stateMachine.sendMessage(rkeRequest.requestType, rkeRequest)
                    } else {
                        rkeRequest.callback(30024)
                    }
                }
                else -> rkeRequest.callback(-1)
            }
        }
    }

    /**
     * The signer the state machine uses. It is open so the test subclass can replace transmitData.
     * The call blocks while the secure element tasks run.
     */
    open class BleSignCallback(private val carKeyBleConnection: CarKeyBleConnection) : CarKeyRkeStateMachine.DataSender {
        override fun transmitData(context: Context, keyId: String, manageUa: Boolean, arbitraryData: ByteArray): TLVObject? {
            // 关闭Ntag
            NfcUtil.invokeSetABFListenTechMask(context, 0x0)

            // If manageUa is set, ManageUaTask 1 runs before signing, with 0 as the fourth
            // SignTask argument, and ManageUaTask 0 runs afterwards whether signing succeeded or
            // threw. Otherwise only SignTask runs, with 1 in that position. Each task gets its own
            // executor from createCccExecutor.
            val signExecuteResult = if (manageUa) {
                var result: DkaExecutor.ExecuteResult? = null
                try {
                    val manageUaTask = ManageUaTask(1, context, Scp03Executors.createCccExecutor())
                    // The result of manageUa() is only logged, and signing goes ahead whatever it
                    // returns.
                    Logger2.debug("CarKeyBleRkeStateMachineHelper", "ManageUaTask 1 ${manageUaTask.manageUa()}")
                    result = SignTask(
                        arbitraryData,
                        ByteUtils.hexToBytes(keyId),
                        context,
                        0,
                        Scp03Executors.createCccExecutor()
                    ).sign()
                } catch (e: Throwable) {
                    // On any throwable, ManageUaTask 0 and the mask reset run first, and then the
                    // same exception is rethrown so the caller still sees the failure.
                    val manageUaTaskOn = ManageUaTask(0, context, Scp03Executors.createCccExecutor())
                    Logger2.debug("CarKeyBleRkeStateMachineHelper", "ManageUaTask 0 ${manageUaTaskOn.manageUa()}")
                    NfcUtil.invokeSetABFListenTechMask(context, 7)
                    throw e
                }

                // The success path does the same cleanup as the catch block, then returns the sign
                // result.
                val manageUaTaskOn = ManageUaTask(0, context, Scp03Executors.createCccExecutor())
                Logger2.debug("CarKeyBleRkeStateMachineHelper", "ManageUaTask 0 ${manageUaTaskOn.manageUa()}")
                NfcUtil.invokeSetABFListenTechMask(context, 7)
                result
            } else {
                try {
                    SignTask(
                        arbitraryData,
                        ByteUtils.hexToBytes(keyId),
                        context,
                        1,
                        Scp03Executors.createCccExecutor()
                    ).sign()
                } finally {
                    NfcUtil.invokeSetABFListenTechMask(context, 7)
                }
            }
            // A null is returned when signing gave no result or reported result 1. Any other
            // result code has its data parsed as TLV; for example, result 0 gives a parsed object.
            var signData: TLVObject? = null
            if (signExecuteResult != null) {
                Logger2.debug("CarKeyBleRkeStateMachineHelper", "SignTask result = ${signExecuteResult.result}, data = ${signExecuteResult.data.toHexString()}")
                if (signExecuteResult.result == 1) {
                    // 打开ntag
                    NfcUtil.invokeSetABFListenTechMask(context, 7)
                } else {
                    NfcUtil.invokeSetABFListenTechMask(context, 7)
                    signData = TLV.parse(signExecuteResult.data)
                }
            }

            return signData
        }

        /**
         * This only writes the bytes to the connection and does not read any reply.
         */
        override fun sendData(data: ByteArray) {
            carKeyBleConnection.sendBytes(data)
        }
    }

    /**
     * Chosen only for test keys. No NFC mask or secure element call is made, and the same object
     * is returned whatever the arguments are.
     */
    class TestBleSignCallback(carKeyBleConnection: CarKeyBleConnection) : BleSignCallback(carKeyBleConnection) {
        override fun transmitData(context: Context, keyId: String, manageUa: Boolean, arbitraryData: ByteArray): TLVObject {
            // 测试用的固定签名数据
            return TLV.createObjectFrom(
                0x41 to TLV.createNumberValue(0x01, 1),
                0x92 to TLV.createLongValue(0x80706050403020),
                0x5D to TLV.createValue(
                    byteArrayOf(
                        0x00,
                        0x01,
                        0x02,
                        0x03,
                        0x04,
                        0x05,
                        0x06,
                        0x07,
                        0x08,
                        0x09,
                        0x0A,
                        0x0B,
                        0x0C,
                        0x0D,
                        0x0E,
                        0x0F,
                        0x10,
                        0x11,
                        0x12,
                        0x13,
                        0x14,
                        0x15,
                        0x16,
                        0x17,
                        0x18,
                        0x19,
                        0x1A,
                        0x1B,
                        0x1C,
                        0x1D,
                        0x1E,
                        0x1F
                    )
                ),
                0x9E to TLV.createValue(
                    byteArrayOf(
                        0x00,
                        0x01,
                        0x02,
                        0x03,
                        0x04,
                        0x05,
                        0x06,
                        0x07,
                        0x08,
                        0x09,
                        0x0A,
                        0x0B,
                        0x0C,
                        0x0D,
                        0x0E,
                        0x0F,
                        0x10,
                        0x11,
                        0x12,
                        0x13,
                        0x14,
                        0x15,
                        0x16,
                        0x17,
                        0x18,
                        0x19,
                        0x1A,
                        0x1B,
                        0x1C,
                        0x1D,
                        0x1E,
                        0x1F,
                        0x20,
                        0x21,
                        0x22,
                        0x23,
                        0x24,
                        0x25,
                        0x26,
                        0x27,
                        0x28,
                        0x29,
                        0x2A,
                        0x2B,
                        0x2C,
                        0x2D,
                        0x2E,
                        0x2F,
                        0x30,
                        0x31,
                        0x32,
                        0x33,
                        0x34,
                        0x35,
                        0x36,
                        0x37,
                        0x38,
                        0x39,
                        0x3A,
                        0x3B,
                        0x3C,
                        0x3D,
                        0x3E,
                        0x3F
                    )
                )
            )
        }
    }

    /**
     * The signer is chosen once, from the config key, on first access. Kotlin's default lazy is
     * synchronized, so concurrent first calls build only one machine.
     */
    private val stateMachine by lazy<CarKeyRkeStateMachine> {
        val signCallback: BleSignCallback =
            if (TestDigitalKeyApiManager.getInstance().isTestKey(carKeyBleConnection.getConfigKey()))
                TestBleSignCallback(carKeyBleConnection)
            else
                BleSignCallback(carKeyBleConnection)
        CarKeyRkeStateMachine(
            context,
            carKeyBleConnection.getConfigKey(),
            signCallback,
            carKeyBleConnection.getLooper(),
            carKeySessionObservable
        ).apply {
            // start() runs inside apply, so every caller that reads stateMachine gets an instance
            // that has already been started.
            start()
        }
    }
}
