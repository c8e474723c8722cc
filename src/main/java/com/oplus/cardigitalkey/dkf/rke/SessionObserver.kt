/*
 * Contract for a per-app listener on a CarKeySession: it reports which function ids it watches and
 * receives subscription, execution, status and confirmation events, plus notice that the session
 * closed.
 */
package com.oplus.cardigitalkey.dkf.rke

import java.util.BitSet

interface SessionObserver {

    val appName: String

    val observedFunctionIds: BitSet

    fun isFunctionObserved(functionId: Int): Boolean

    fun onSubscriptionStatus(session: CarKeySession, functionId: Int)

    fun onActionExecutionResult(session: CarKeySession, functionId: Int, actionId: Int, result: Int)

    fun onFunctionStatusChanged(session: CarKeySession, functionId: Int, status: Int, data: ByteArray?)

    fun onConfirmationRequired(session: CarKeySession, functionId: Int, confirmationType: Int, arbitraryData: ByteArray)

    fun onSessionClosed(session: CarKeySession)

}
