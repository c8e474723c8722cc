package com.oplus.cardigitalkey.dkf.manager

import android.os.Bundle
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2

/**
 * SE transaction (HCI) events that arrive while no key is pairing: each goes to the state machine
 * of the key it names, as event 3 (for example activation in the inactive-tracked state).
 */
object CarKeyHciNotifyEventHelper {
    fun processBundle(bundle: Bundle) {
        val keyId = bundle.getByteArray("keyId") ?: return
        val machine = CarKeyEndpointManager.getStateMachineByKeyId(ByteUtils.toHex(keyId))
        if (machine == null) {
            Logger2.info("CarKeyHciNotifyEventHelper", "no key for HCI event")
            return
        }
        machine.sendEvent(3, 0, 0, bundle)
    }
}
