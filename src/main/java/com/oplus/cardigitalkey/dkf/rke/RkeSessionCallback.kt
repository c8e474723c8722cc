/*
 * Declares four RKE event callbacks; only execution results and enduring confirmations carry the
 * digital key id, and the other two omit it.
 */
package com.oplus.cardigitalkey.dkf.rke

interface RkeSessionCallback {

    fun onSubscriptionStatus(functionId: Int)

    fun onExecutionStatus(digitalKeyId: String, functionId: Int, actionId: Int, result: Int)

    fun onFunctionStatus(functionId: Int, status: Int, data: ByteArray?)

    fun onEnduringConfirmation(digitalKeyId: String, functionId: Int, confirmationType: Int, arbitraryData: ByteArray)

}
