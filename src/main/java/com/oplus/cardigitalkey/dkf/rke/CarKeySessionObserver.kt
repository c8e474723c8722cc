/*
 * Relays session events for one digital key to one app's remote RKE callback, and decides which
 * function ids the app observes. At construction the observer links itself to the callback's
 * binder and loads a fixed default set of function ids. If the callback's process dies, binderDied
 * asks the session manager to unregister this observer by key id and app name. Once the session
 * closes, the death link is undone and the callback is dropped, so every later relay call does
 * nothing. Equality and hashing use only appName and digitalKeyId, never the callback or the
 * observed set.
 */
package com.oplus.cardigitalkey.dkf.rke

import android.os.IBinder
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.utils.Logger
import org.solrafen.android.ccc.digitalkey.IDigitalKeyRkeCallback
import java.util.BitSet

class CarKeySessionObserver(
        override val appName: String,
        private val digitalKeyId: String,
        private var callback: IDigitalKeyRkeCallback? = null
) : SessionObserver, IBinder.DeathRecipient {

    private companion object {
        // Function id ranges observed by default, end exclusive
        private val defaultFunctionIds = BitSet()
                .setRange(0x01 to 0x02)
                .setRange(0x10 to 0x12)
                .setRange(0x101 to 0x102)
                .setRange(0x110 to 0x112)
                .setRange(0x120 to 0x122)
                .setRange(0x130 to 0x137)
                .setRange(0x140 to 0x141)
        /**
         * set(from, to) leaves out `to`, so 0x130 to 0x137 marks the seven ids 0x130 through
         * 0x136; the same BitSet is returned so the calls can be chained.
         */
        private fun BitSet.setRange(range: Pair<Int, Int>): BitSet {
            return this.apply { set(range.first, range.second) }
        }

        /**
         * Both ends are included; checking this before indexing keeps negative ids away from
         * BitSet.get, which throws for a negative index.
         */
        private val functionIdRange = 0..0x600
    }

    override val observedFunctionIds = BitSet()

    init {
        // With a null callback nothing is linked, and the observer still works as a silent filter.
        callback?.asBinder()?.linkToDeath(this, 0)
        resetObservedFunctions()
    }

    private fun resetObservedFunctions() {
        observedFunctionIds.clear()
        // or() copies the default bits into this instance's own set, so later edits to
        // observedFunctionIds leave the shared defaults as they are.
        observedFunctionIds
                .or(defaultFunctionIds)
    }

    override fun onSessionClosed(session: CarKeySession) {
        // Uses the same flags (0) as the link made in init; clearing the callback afterwards turns
        // every relay method into a no-op.
        callback?.asBinder()?.unlinkToDeath(this, 0)
        callback = null
    }

    override fun isFunctionObserved(functionId: Int): Boolean {
        // For example, 0x131 is in range and set, so it returns true; 0x137 is in range but not
        // set, so it returns false; -1 fails the range check before the BitSet is read.
        return functionId in functionIdRange && observedFunctionIds[functionId]
    }

    override fun onSubscriptionStatus(session: CarKeySession, functionId: Int) {
        // Reports this observer's own digitalKeyId, not session.digitalKeyId, and the same holds
        // for the other relay methods.
        callback?.onSubscriptionStatus(digitalKeyId, functionId)
    }

    override fun onActionExecutionResult(
            session: CarKeySession,
            functionId: Int,
            actionId: Int,
            result: Int
    ) {
        Logger.debug(
                "CarKeySessionObserver",
                "onActionExecutionResult: $appName, ${session.digitalKeyId}, $functionId, $actionId, $result"
        )
        callback?.onExecutionStatus(digitalKeyId, functionId, actionId, result)
    }

    override fun onFunctionStatusChanged(
            session: CarKeySession,
            functionId: Int,
            status: Int,
            data: ByteArray?
    ) {
        Logger.debug(
                "CarKeySessionObserver",
                "onFunctionStatusChanged: $appName, ${session.digitalKeyId}, $functionId, $status"
        )
        callback?.onFunctionStatus(digitalKeyId, functionId, status, data)
    }

    override fun onConfirmationRequired(
            session: CarKeySession,
            functionId: Int,
            confirmationType: Int,
            arbitraryData: ByteArray
    ) {
        Logger.debug(
                "CarKeySessionObserver",
                "onConfirmationRequired: $appName, ${session.digitalKeyId}, $functionId, $confirmationType, ${arbitraryData.toHexString()}"
        )
        callback?.onEnduringConfirmation(digitalKeyId, functionId, confirmationType, arbitraryData)
    }

    override fun binderDied() {
        // The two keys passed here are the same two fields that equals compares, which lets the
        // manager match this observer.
        CarKeySessionManager.instance.unregisterObserver(digitalKeyId, appName)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CarKeySessionObserver

        if (appName != other.appName) return false
        if (digitalKeyId != other.digitalKeyId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = appName.hashCode()
        result = 31 * result + digitalKeyId.hashCode()
        return result
    }

    override fun toString(): String {
        return "CarKeySessionObserver(appName='$appName', digitalKeyId='$digitalKeyId', observedFunctionIds=$observedFunctionIds)"
    }

}
