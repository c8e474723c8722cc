/*
 * Binds a state machine to the task's lifetime: each prepare runs the base preparation and then
 * starts the machine, and each cleanup runs the base cleanup and then finishes it.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import statemachine.CarKeyStateHandler

abstract class AbstractStateMachineTORDERENTask : AbstractTORDERENTask() {
    /**
     * Called once in prepare and once in cleanup, so it must return the same handler both times
     * for start and finish to act on one machine.
     */
    protected abstract fun getStateMachine(): CarKeyStateHandler
  
    override suspend fun prepare(context: Context, callInfo: CallInfo) {
        super.prepare(context, callInfo)
        getStateMachine().start()
    }

    override suspend fun cleanup(context: Context, callInfo: CallInfo) {
        super.cleanup(context, callInfo)
        getStateMachine().finish()
    }
}
