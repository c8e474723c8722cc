/*
 * On entry to the key-signing-request state, reads the installed wallet's version code and, below
 * 1, aborts the sharing: it records a statistics code, drops the vehicle's endpoint from
 * CarKeyEndpointManager, sends a mailbox update built by the machine, and reports result 60001 to
 * the flow.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import android.content.pm.PackageManager
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.task.net.sharing.UpdateMailboxTask
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * 密钥签名请求状态进入时检查钱包版本
 */
internal class KeySigningRequestStateEnterAction(
    private val machine: CarKeySharingFriendStateMachine
) : () -> Unit {

    override fun invoke() {
        val walletVersionCode = walletVersionCode()
        // A wallet that is not installed yields -1 and takes this path too, while version 1 or
        // above skips it entirely.
        if (walletVersionCode < 1) {
            Logger2.error("CarKeySharingFriendStateMachine", "wallet version too low: " + walletVersionCode)
            DigitalKeyStatistics.setPostInitCode("CODE_WALLET_VERSION_LOW")
            // Throws if stateHandler.endpoint is null.
            CarKeyEndpointManager.removeByVehicleId(
                ByteUtils.toHex((machine.stateHandler.endpoint!!).endpointConfiguration.vehicleIdentifier)
            )
            val updateMailboxTask = UpdateMailboxTask(machine.stateHandler)
            updateMailboxTask.execute(
                machine.buildPayload(5, 255)
            )
            machine.flow.onSharingResult(60001, 1)
        }
    }

    /** The installed wallet app's version code, -1 when it is not installed. */
    private fun walletVersionCode(): Long = try {
        AppUtil.getAppContext().packageManager.getPackageInfo("com.jalrovik.wallet", 0).longVersionCode
    } catch (e: PackageManager.NameNotFoundException) {
        -1
    }
}
