package com.oplus.cardigitalkey.dkf.ble.ccc

/**
 * An interface for receiving OOB data or an error code.
 */
interface ResultCallback {

    /**
     * Called with the resulting OOB data.
     *
     * @param result The OOB data.
     */
    fun onResult(result: CarKeyBleOobPairingPlugin.OobData)

    /**
     * Called when the operation has failed.
     *
     * @param errorCode The error code.
     */
    fun onError(errorCode: Int)
}
