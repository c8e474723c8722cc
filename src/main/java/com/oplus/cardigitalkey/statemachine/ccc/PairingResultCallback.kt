/*
 * Handles every result the pairing flow reports for one state machine, including progress updates.
 * A removed API callback means pairing was cancelled: the endpoint is dropped, an exception is
 * reported to statistics, the machine goes idle and NFC is restored. Result 0 gives the caller the
 * new key data and posts event 13 with a code chosen from the endpoint status. Results 2000 to
 * 2007 only push a progress status and return. Other results either keep an inactive-tracked
 * endpoint or delete the endpoint and report the error. Success and failure then clear the
 * endpoint's current flow and set NFC work mode 0.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import com.oplus.cardigitalkey.utils.NfcUtil
import com.oplus.cardigitalkey.utils.TlvTags
import app.carkey.flow.BaseFlow
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics
import app.cardkey.task.ActivationTask
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.GetDigitalKeyListTask

class PairingResultCallback(private val machine: CarKeyStateMachine) : BaseFlow.Callback {
    override fun onEnd(result: Int, extraMap: Map<Any?, Any?>?) {
        Logger2.info("CarKeyStateMachine", "result is $result")
        if (machine.apiCallback != null &&
            CarKeyApiEventManager.findCallback(
                machine.apiCallback.callAppName,
                machine.apiCallback.appId
            ) == null
        ) {
            Logger2.logDebug("CarKeyStateMachine", "callback is remove, pairing cancel")
            CarKeyEndpointManager.removeEndpoint(
                ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier)
            )
            CarKeyApiEventManager.setInProgress(false)

            // The post-init code has to be set before reportException, because that call reads it
            // back along with the current phase and stage. Phase and stage move to pairing-end
            // only after the report.
            DigitalKeyStatistics.setPostInitCode("CODE_CALLBACK_NULL")

            DigitalKeyStatistics.ExceptionStatistics.reportException(
                machine.context,
                "ccc", "0", "",
                machine.endpoint.vehicleBrandId ?: "",
                machine.endpoint.vehicleOemName ?: "",
                DigitalKeyStatistics.phase, DigitalKeyStatistics.stage,
                DigitalKeyStatistics.postInitCode
            )
            DigitalKeyStatistics.setPhase("PHASE_PAIRING_END")
            DigitalKeyStatistics.setStage("COMMAND_PAIRING_END")

            machine.toIdle()
            Logger2.logError(
                "CarKeyStateMachine",
                "invokeSetNfcWorkMode restore nfc work mode to idle(0)) - 3"
            )
            NfcUtil.invokeSetNfcWorkMode(
                AppUtil.getAppContext(),
                0
            )
            NfcUtil.invokeSetNfcConfig(AppUtil.getAppContext(), "previous")
            return
        }
        if (result == 0) {
            // On success the endpoint is kept. The caller receives the converted key data once and
            // is then unregistered, so later results for this machine find no callback.
            CarKeyApiEventManager.setInProgress(false)
            DigitalKeyStatistics.setPhase("PHASE_PAIRING_END")
            DigitalKeyStatistics.setStage("COMMAND_PAIRING_END")
            DigitalKeyStatistics.KeySharingStatistics.reportEnableKey(
                machine.context,
                "ccc",
                ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier),
                ByteUtils.toHex(machine.endpoint.keyId)
            )
            if (machine.apiCallback != null) {
                val car = CarKeyApiEventManager.findCallback(
                    machine.apiCallback.callAppName,
                    machine.apiCallback.appId
                )
                if (car != null && car.callback != null) {
                    car.callback.onDigitalKeyDataResult(
                        CarKeyEndpointManager.toDigitalKeyData(
                            machine.endpoint
                        )
                    )
                }
                CarKeyApiEventManager.removeCallback(
                    machine.apiCallback.callAppName,
                    machine.apiCallback.appId
                )
            }
            Logger2.logDebug(
                "CarKeyStateMachine",
                "endpoint status is " + machine.endpoint.status
            )
            // This flag is reset before the status event is sent.
            machine.triggerActiveEnabled = false
            // The endpoint status picks the event code, for example STATUS_ACTIVE sends event 13
            // with activatedCode. Any other status sends no event, but the flow reference and NFC
            // work mode are still reset below.
            when (machine.endpoint.status) {
                "STATUS_UNTRACKED" -> machine.sendEvent(
                    13,
                    CarKeyStateMachine.StateCodes.untrackCode
                )

                "STATUS_ACTIVE" -> machine.sendEvent(
                    13,
                    CarKeyStateMachine.StateCodes.activatedCode
                )

                "STATUS_INACTIVE_TRACKED" -> machine.sendEvent(
                    13,
                    CarKeyStateMachine.StateCodes.inactiveTrackedCode
                )
            }
        } else if (result in 2000..2007) {
            // Progress codes only update the caller; the flow keeps running
            val keyData = CarKeyEndpointManager.toDigitalKeyData(machine.endpoint)
            // Codes 2001 to 2007 each overwrite the status, for example 2003 gives
            // STATUS_CREATE_PHASE_TWO. 2000 is inside the range but has no branch, so keyData
            // keeps the status that toDigitalKeyData produced.
            when (result) {
                2001 -> keyData.status = "STATUS_CREATE_START"
                2002 -> keyData.status = "STATUS_CREATE_PHASE_TWO_BEFORE"
                2003 -> keyData.status = "STATUS_CREATE_PHASE_TWO"
                2004 -> keyData.status = "STATUS_CREATE_PHASE_TWO_AFTER"
                2005 -> keyData.status = "STATUS_CREATE_PHASE_THREE"
                2006 -> keyData.status = "STATUS_CREATE_PHASE_FOUR"
                2007 -> keyData.status = "STATUS_CREATE_PHASE_OVER"
            }
            Logger2.info("CarKeyStateMachine", "keyData status is ${keyData.status}")
            // The callback is not removed here, so later progress and the final result can still
            // reach the caller.
            if (machine.apiCallback != null) {
                val car = CarKeyApiEventManager.findCallback(
                    machine.apiCallback.callAppName,
                    machine.apiCallback.appId
                )
                if (car != null && car.callback != null) {
                    car.callback.onDigitalKeyDataResult(keyData)
                }
            }
            // Returning here skips the flow reset and the NFC work mode change at the end, and
            // leaves the in-progress flag as it was.
            return
        } else {
            CarKeyApiEventManager.setInProgress(false)
            // If pairing fails while the endpoint is already inactive-tracked, the endpoint is
            // kept. The caller gets its current data and stays registered, and the machine gets
            // event 13 with inactiveTrackedCode.
            if (machine.endpoint.status == "STATUS_INACTIVE_TRACKED") {
                Logger2.info(
                    "CarKeyStateMachine",
                    "pairing fail endpoint status is STATUS_INACTIVE_TRACKED"
                )
                if (machine.apiCallback != null) {
                    val car = CarKeyApiEventManager.findCallback(
                        machine.apiCallback.callAppName,
                        machine.apiCallback.appId
                    )
                    if (car != null && car.callback != null) {
                        car.callback.onDigitalKeyDataResult(
                            CarKeyEndpointManager.toDigitalKeyData(
                                machine.endpoint
                            )
                        )
                    }
                }
                machine.sendEvent(13, CarKeyStateMachine.StateCodes.inactiveTrackedCode)
            } else {
                // Any other failure undoes pairing the same way the init failure does: the
                // endpoint is removed, the key is deleted when a keyId exists, and the applet is
                // deactivated if the key list query returns null.
                CarKeyEndpointManager.removeEndpoint(
                    ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier)
                )
                val keyId = machine.endpoint.keyId
                if (keyId != null) {
                    val task = DeleteEndpointTask(
                        keyId,
                        machine.context,
                        Scp03Executors.createCccExecutor()
                    )
                    task.execute()
                }
                val endpoints =
                    GetDigitalKeyListTask(machine.context, Scp03Executors.createCccExecutor())
                        .getDigitalKeyList()
                if (endpoints == null) {
                    Logger2.logDebug(
                        "CarKeyStateMachine",
                        "DeActivate DKA when no endpoint exist! -3"
                    )
                    ActivationTask(
                        TlvTags.appletId,
                        machine.context, null
                    ).deactivate()
                }
                NfcUtil.invokeSetNfcConfig(AppUtil.getAppContext(), "previous")
                if (machine.apiCallback != null) {
                    val car = CarKeyApiEventManager.findCallback(
                        machine.apiCallback.callAppName,
                        machine.apiCallback.appId
                    )
                    if (car != null) {
                        // The init path sends a fixed code, but here the raw result is forwarded,
                        // so a result of 5 reaches the caller as 5.
                        car.notifyRemoteError(result)
                    }
                    CarKeyApiEventManager.removeCallback(
                        machine.apiCallback.callAppName,
                        machine.apiCallback.appId
                    )
                }
            }
        }
        // Success and both failure branches reach this point. Clearing mCurrentFlow detaches the
        // finished flow from the endpoint before the NFC work mode goes back to 0.
        machine.endpoint.mCurrentFlow = null
        Logger2.logError(
            "CarKeyStateMachine",
            "invokeSetNfcWorkMode restore nfc work mode to idle(0)) - 4"
        )
        NfcUtil.invokeSetNfcWorkMode(
            AppUtil.getAppContext(),
            0
        )
    }
}
