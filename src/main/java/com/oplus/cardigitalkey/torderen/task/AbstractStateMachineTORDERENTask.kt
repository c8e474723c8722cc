/*
 * Ties a task's lifecycle to a state machine that the subclass supplies: the machine is started
 * after the base task's start hook runs, and finished after the base finish hook runs.
 */
package com.oplus.cardigitalkey.torderen.task

import android.content.Context
import com.oplus.cardigitalkey.torderen.core.CallInfo
import statemachine.CarKeyStateHandler

abstract class AbstractStateMachineTORDERENTask : AbstractTORDERENTask() {
    protected abstract fun getStateMachine(): CarKeyStateHandler
  
    override suspend fun onStart(context: Context, callInfo: CallInfo) {
        super.onStart(context, callInfo)
        getStateMachine().start()
    }

    override suspend fun onFinish(context: Context, callInfo: CallInfo) {
        super.onFinish(context, callInfo)
        getStateMachine().finish()
    }
}
