/*
 * Handles the end of the init-data step of car key pairing on a CarKeyStateMachine. If the
 * caller's API callback is no longer registered, it treats pairing as cancelled: it removes the
 * endpoint, clears the in-progress flag, returns the machine to idle and restores the NFC work
 * mode and config. On success it sends event 9 to the machine. On failure it removes the endpoint
 * and runs a delete task for its key id. It then deactivates the applet if no key list comes back,
 * resets the same state and reports error 30008 to the caller.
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
import app.cardkey.task.ActivationTask
import app.cardkey.task.DeleteEndpointTask
import app.cardkey.task.GetDigitalKeyListTask

class InitDataFlowResultCallback(private val machine: CarKeyStateMachine) : BaseFlow.Callback {
    override fun onEnd(result: Int, extraMap: Map<Any?, Any?>?) {
        // The cancel check comes before result is read, so a caller whose callback is gone gets
        // cleanup even after a successful flow; a null apiCallback skips the check.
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
            machine.toIdle()
            Logger2.logError(
                "CarKeyStateMachine",
                "invokeSetNfcWorkMode restore nfc work mode to idle(0)) - 1"
            )
            NfcUtil.invokeSetNfcWorkMode(
                AppUtil.getAppContext(),
                0
            )
            NfcUtil.invokeSetNfcConfig(AppUtil.getAppContext(), "previous")
            return
        }
        if (result == 0) {
            Logger2.logDebug("CarKeyStateMachine", "start pairingFlow.")
            // The log says this event starts the pairing flow, with 0 as its argument.
            machine.sendEvent(9, 0)
        } else {
            Logger2.logError("CarKeyStateMachine", "initDataFlow fail.")
            CarKeyEndpointManager.removeEndpoint(
                ByteUtils.toHex(machine.endpoint.endpointConfiguration.vehicleIdentifier)
            )
            val keyId = machine.endpoint.keyId
            // The delete task runs only when a key id was assigned to the endpoint.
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
            // Only a null list, not an empty one, leads to deactivation.
            if (endpoints == null) {
                Logger2.logDebug(
                    "CarKeyStateMachine",
                    "DeActivate DKA when no endpoint exist! -1"
                )
                ActivationTask(TlvTags.appletId, machine.context, null).deactivate()
            }

            CarKeyApiEventManager.setInProgress(false)
            machine.toIdle()
            NfcUtil.invokeSetNfcConfig(AppUtil.getAppContext(), "previous")

            // The caller is notified only if its callback is still registered, but the callback is
            // removed either way.
            if (machine.apiCallback != null) {
                val car = CarKeyApiEventManager.findCallback(
                    machine.apiCallback.callAppName,
                    machine.apiCallback.appId
                )
                if (car != null) {
                    car.notifyRemoteError(30008)
                }
                CarKeyApiEventManager.removeCallback(
                    machine.apiCallback.callAppName,
                    machine.apiCallback.appId
                )
            }
        }
    }

}
