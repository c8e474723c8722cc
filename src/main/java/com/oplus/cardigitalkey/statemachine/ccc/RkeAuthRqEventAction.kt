/*
 * Signs the given arbitrary bytes with the endpoint's key and sends the signature back to the
 * device over BLE, or sends a reject message if signing fails. Either way it then clears the RKE
 * in-progress flag and resets the activated state's session key and index.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import com.oplus.cardigitalkey.dkf.adpu.tlv.TlvElement
import com.oplus.cardigitalkey.dkf.manager.CarKeyBleManager
import com.oplus.cardigitalkey.utils.ByteUtils
import message.CarKeyMessageFormat
import app.carkey.provider.Scp03Executors
import app.cardkey.task.SignTask

internal class RkeAuthRqEventAction(
    private val machine: CarKeyStateMachine,
    private val arbitrary: ByteArray,
    private val state: CarKeyStateMachine.ActivatedState,
) : () -> Unit {
    override fun invoke() {
        val signTask = SignTask(
            arbitrary,
            machine.endpoint.keyId!!,
            machine.context,
            0,
            Scp03Executors.createCccExecutor()
        )

        val signTaskResult = signTask.sign()

        // Signing counts as failed when the result is null or its result code is 1.
        if (signTaskResult != null && signTaskResult.result != 1) {
            val a5tag = TlvElement(ByteUtils.hexToBytes("58"), arbitrary).encode()
            val sendCommandSignResponse = ByteUtils.concat(signTaskResult.data, a5tag)
            // The third byte holds the payload length, where the payload is the signature data
            // followed by the tag-0x58 element carrying the arbitrary bytes.
            val response = byteArrayOf(
                0x72,
                0x2D,
                sendCommandSignResponse.size.toByte()
            )
            val cccStartRanging = CarKeyMessageFormat.frame(
                5,
                21,
                ByteUtils.concat(response, sendCommandSignResponse)
            )
            CarKeyBleManager.sendData(machine.endpoint.mDevice, cccStartRanging)
        } else {
            val cccStartRangingReject = CarKeyMessageFormat.buildMessage(
                1,
                byteArrayOf(0xFE.toByte())
            )
            CarKeyBleManager.sendData(machine.endpoint.mDevice, cccStartRangingReject)
        }

        // These resets run after either reply. If keyId is null, the !! throws before any message
        // is sent and the resets are skipped.
        machine.rkeInProgress = false
        state.sessionKey = null
        state.sessionIndex = 0
    }
}
