// Stand-in for the vendor NFC controller configuration (hidden NfcAdapter extensions reached by
// reflection on the device): listen technology mask, NFC config profile and work mode. No such
// controller exists here; the stand-in records what it is set to so callers' later reads see it.
package com.oplus.cardigitalkey.utils

import android.content.Context

object NfcUtil {
    @Volatile var listenTechMask: Int = 7
        private set
    @Volatile var nfcConfig: String = "previous"
        private set
    @Volatile var workMode: Int = 0
        private set

    fun invokeSetABFListenTechMask(context: Context, mask: Int) {
        listenTechMask = mask
        Logger2.debug("NfcUtil", "listen tech mask $mask")
    }

    fun invokeSetNfcConfig(context: Context, config: String) {
        nfcConfig = config
        Logger2.debug("NfcUtil", "nfc config $config")
    }

    fun invokeSetNfcWorkMode(context: Context, mode: Int) {
        workMode = mode
        Logger2.debug("NfcUtil", "nfc work mode $mode")
    }
}
