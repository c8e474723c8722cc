package com.oplus.cardigitalkey.dkf.ble.ccc

/**
 * An interface for receiving notifications about the completion of an operation.
 */
interface CompletionCallback {

    /**
     * Called when the operation has completed successfully.
     */
    fun onSuccess()

    /**
     * Called when the operation has failed.
     *
     * @param exception The exception that occurred during the operation.
     */
    fun onFailure(exception: Exception)
}
