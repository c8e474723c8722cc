/*
 * Starts a car key init flow for the machine's identifier and endpoint when invoked, and the given
 * callback receives its results.
 */
package com.oplus.cardigitalkey.statemachine.ccc

import app.carkey.flow.CarKeyInitFlow

internal class HandleInitFlowAction(
    private val initDataFlowResultCallback: InitDataFlowResultCallback,
    private val machine: CarKeyStateMachine,
) : () -> Unit {
    override fun invoke() {
        CarKeyInitFlow(
            initDataFlowResultCallback,
            machine.identifier!!,
            machine.endpoint
        )
    }
}
