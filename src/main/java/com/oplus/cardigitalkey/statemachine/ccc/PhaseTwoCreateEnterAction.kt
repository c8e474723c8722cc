/*
 * On entry to pairing phase two, deletes keys already held for the same vehicle, then creates the
 * new endpoint in the secure element through CCC executor tasks. Cleanup lists stored key ids,
 * reads each key's info and deletes those whose vehicleName equals the flow endpoint's hex vehicle
 * identifier. A failed creation resets the flow with 21004. On success it may delete the new key
 * when the vehicle is unknown to CarKeyEndpointManager, runs extra setup for two OEMs, sets
 * endpointReady and advances the machine if it is still in the create phase.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import app.carkey.provider.Scp03Executors
import app.cardkey.task.ActivationTask
import app.cardkey.task.CreateEndpointTask
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.GetDigitalKeyListTask
import app.cardkey.task.GetKeyInfoTask
import app.cardkey.task.SetUpEndpointTask
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.TlvTags

/**
 * 配对第二阶段进入时：删除同一车辆的旧密钥，再创建端点
 */
internal class PhaseTwoCreateEnterAction(private val machine: CarKeyPairingStateMachine) : () -> Unit {

    override fun invoke() {
        var keyId: String
        // A null list skips the cleanup and goes straight to creation.
        val keyIds = GetDigitalKeyListTask(
            AppUtil.getAppContext(),
            Scp03Executors.createCccExecutor()
        ).getDigitalKeyList()
        if (keyIds != null) {
            val vehicleIdHex = ByteUtils.toHex(machine.flow.endpoint.endpointConfiguration.vehicleIdentifier)
            val iterator = keyIds.iterator()
            while (true) {
                if (!iterator.hasNext()) {
                    break
                }
                // Null entries and keys without info or vehicleName are passed over, so only keys
                // with a known vehicle can be deleted.
                keyId = iterator.next() ?: continue
                val keyInfo = GetKeyInfoTask(
                    ByteUtils.hexToBytes(keyId),
                    AppUtil.getAppContext(),
                    Scp03Executors.createCccExecutor()
                ).getKeyInfo()

                val keyVehicleId = keyInfo?.vehicleName ?: continue
                Logger2.info("CarKeyPairingStateMachine",
                    "Mapped keyId:" + keyId + " → vehicleId:" + keyVehicleId
                )
                // Exact, case-sensitive string equality, so a key is deleted only when its
                // vehicleName matches the identifier's hex form character for character.
                if (keyVehicleId == vehicleIdHex) {
                    Logger2.info("CarKeyPairingStateMachine",
                        "Deleting matching key " + keyId + " for vehicle " + keyVehicleId
                    )

                    // The delete result is not checked, and a failed delete does not stop
                    // creation.
                    DeleteEndpointTask(
                        ByteUtils.hexToBytes(keyId),
                        AppUtil.getAppContext(),
                        Scp03Executors.createCccExecutor()
                    ).execute()
                }
            }
        }

        val createEndpointTask = CreateEndpointTask(
            machine.flow.endpoint,
            AppUtil.getAppContext(),
            Scp03Executors.createCccExecutor()
        )
        // On failure endpointReady stays unset and no deletion, setup or state change follows.
        if (!createEndpointTask.execute()) {
            Logger2.error("CarKeyPairingStateMachine", "CreateEndpointTask failed, reset")
            machine.flow.failAndReset(21004)
        } else {
            Logger2.debug("CarKeyPairingStateMachine", "CreateEndpointTask success")
            if (CarKeyEndpointManager.findByVehicleId(
                    ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier)
                ) == null
            ) {
                // 车辆未被记录时，删除该 keyId 对应的密钥
                val keyIdBts = machine.endpoint.keyId
                if (keyIdBts != null) {
                    DeleteEndpointTask(
                        keyIdBts,
                        AppUtil.getAppContext(),
                        Scp03Executors.createCccExecutor()
                    ).execute()
                }
            }

            // Only these two OEM names, compared exactly, take the setup and activation path, and
            // only while the flow's handler thread exists.
            if (machine.endpoint.vehicleOemName == "BYD1" || machine.endpoint.vehicleOemName == "EXED") {
                if (machine.flow.handlerThread != null) {
                    Logger2.debug("CarKeyPairingStateMachine", "vehicle oem BYD1, set up endpoint and activate dka aid")

                    // optionalSet starts empty and each present mailbox subset is appended as its
                    // two tag bytes followed by its data, so a 3-byte confidential subset adds 4A
                    // 03 plus those three bytes, five bytes in all.
                    var optionalSet = ByteUtils.intsToBytes()

                    if (machine.endpoint.deviceConfiguration.confidentialMailboxDataSubset != null) {
                        // 将 TLV[4A03 + 机密邮箱数据子集] 添加到可选集合
                        optionalSet += ByteUtils.intsToBytes(0x4A, 0x03) +
                                machine.endpoint.deviceConfiguration.confidentialMailboxDataSubset!!
                    }

                    if (machine.endpoint.deviceConfiguration.privateMailboxDataSubset != null) {
                        // 将 TLV[4B03 + 私有邮箱数据子集] 添加到可选集合
                        optionalSet += ByteUtils.intsToBytes(0x4B, 0x03) +
                                machine.endpoint.deviceConfiguration.privateMailboxDataSubset!!
                    }

                    Logger2.debug("CarKeyPairingStateMachine", "optionalSet: ${ByteUtils.toHex(optionalSet)}")

                    // keyId!! throws if the endpoint has no key id, and the setup and activation
                    // results are ignored.
                    SetUpEndpointTask(
                        machine.endpoint.keyId!!,
                        optionalSet,
                        AppUtil.getAppContext(),
                        Scp03Executors.createCccExecutor()
                    ).setUpEndpoint()

                    // 激活 dka aid
                    ActivationTask(
                        TlvTags.defaultPayload(),
                        AppUtil.getAppContext(),
                        null
                    ).activate()
                }
            }
            // The endpoint now exists in the SE; while the flow still runs, the machine moves on
            // to PhaseTwoAfterCreate (event 4 with state 3).
            machine.endpointReady = true
            // If the machine has left the create phase, nothing is sent and endpointReady is the
            // only record of success.
            if (machine.flow.handlerThread != null && machine.isInPhaseTwoCreate()) {
                Logger2.debug("CarKeyPairingStateMachine", "change status")
                machine.sendEvent(4, 3)
            }
        }
    }
}
