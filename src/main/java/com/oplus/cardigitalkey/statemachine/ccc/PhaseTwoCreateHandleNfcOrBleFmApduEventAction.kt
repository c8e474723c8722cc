/*
 * Handles an APDU arriving over NFC or BLE in the phase-two create step. With no latch present it
 * creates one and blocks up to 1800 ms for another thread to count it down, then passes the bytes
 * to the first registered ApduProcessor. A result of 3 or more is a failure: phase 1 reports an
 * error response to the flow and stops; otherwise phase 2 first sends that response over BLE, then
 * the flow resets with 21004. Lower results clear the wait and move the machine to the
 * after-create state.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.dkf.manager.ProcessStep
import com.oplus.cardigitalkey.dkf.processor.ApduProcessor
import com.oplus.cardigitalkey.utils.ApduResponses
import com.oplus.cardigitalkey.utils.Logger2
import message.CarKeyMessageFormat
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 处理Nfc Ble FM APDU命令事件
 */
internal class PhaseTwoCreateHandleNfcOrBleFmApduEventAction(
    private val machine: CarKeyPairingStateMachine,
    private val value: ByteArray
) : () -> Unit {

    override fun invoke() {
        if (!machine.isLatchPresent()) {
            Logger2.debug("CarKeyPairingStateMachine", "${machine.phaseLabel} create CountDownLatch")
            // 创建一个CountDownLatch并设置计数器为1
            machine.latch = CountDownLatch(1)

            // 等待直到CountDownLatch的计数归零或超时（单位毫秒）
            try {
                // A timeout does not fail the step and processing continues either way, while an
                // interrupt is only printed.
                machine.latch?.await(1800L, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        // Requires index 0 of ProcessStep's processors to be an ApduProcessor, otherwise the cast
        // throws.
        val apduProcessor = ProcessStep.getProcessors()[0] as ApduProcessor
        val endpoint = machine.endpoint
        val responseBytes = value

        val processResponse: ApduProcessor.ApduResponse = apduProcessor.process(endpoint, responseBytes)

        Logger2.debug("CarKeyPairingStateMachine", " ${machine.phaseLabel} handleEvent result is ${processResponse.result}")

        // result!! throws when null; result 5 is passed on as 5 in the phase-1 error response,
        // while 3 or 4 become 3.
        if (processResponse.result!! >= 3) {
            DigitalKeyStatistics.setPostInitCode("CODE_SELECT_FAIL")
            if (CarKeyPairingStateMachine.currentPhase(machine) == 1) {
                machine.flow.onCallbackDone(
                    ApduProcessor.ApduResponse(
                        ApduResponses.responseBytes(), if (processResponse.result != 5) 3 else 5
                    ),
                    1
                )

                return
            }

            if (CarKeyPairingStateMachine.currentPhase(machine) == 2) {
                CarKeyBleManager.sendData(
                    CarKeyPairingStateMachine.deviceOf(machine),
                    CarKeyMessageFormat.encode(ApduResponses.responseBytes(), 0)
                )
            }

            machine.flow.failAndReset(21004)
        } else {
            Logger2.debug("CarKeyPairingStateMachine", "${machine.phaseLabel} to PHASE.PHASE_TWO_AFTER")
            machine.phaseTwoAfter = true
            machine.waiting = false
            machine.latch = null
            machine.flow.onCallbackDone(processResponse, 0)
            machine.changeState(4, 3)
        }
    }
}
