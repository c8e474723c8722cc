/*
 * Wraps a caller's IDigitalKeyCallback for one API call, named by apiMethodName, so that each
 * result is logged before it is passed on. Every result method hands a log-and-forward block to
 * dispatchCallback, which lets at most one block run and then releases the wrapper. Release
 * unlinks the death recipient and replaces the stored callback with the wrapper itself. binderDied
 * takes the same release path, so results that arrive after the caller's process has died are
 * dropped.
 */
package com.oplus.cardigitalkey.dkf.callback

import android.os.IBinder
import android.os.RemoteException
import com.oplus.cardigitalkey.dkf.adpu.tlv.toHexString
import com.oplus.cardigitalkey.dkf.test.ILogRecordHelper
import com.oplus.cardigitalkey.dkf.test.TestDigitalKeyApiManager
import com.oplus.cardigitalkey.utils.Logger2
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.solrafen.android.ccc.digitalkey.DigitalKeyData
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession
import org.solrafen.android.ccc.digitalkey.DigitalKeySignatureResult
import org.solrafen.android.ccc.digitalkey.IDigitalKeyCallback

/**
 * The constructor can throw RemoteException because linkToDeath in init throws it when the
 * caller's binder is already dead.
 */
class DigitalKeyCallbackWrapper @Throws(RemoteException::class) constructor(
    private val apiMethodName: String,
    digitalKeyCallback: IDigitalKeyCallback
) : IDigitalKeyCallback, IBinder.DeathRecipient {

    companion object {
        private const val TAG = "DigitalKeyCallbackWrapper"
        /**
         * One counter is shared by all wrappers, so each instance gets a distinct id for matching
         * its log lines; the first wrapper gets 1.
         */
        private val idCounter = AtomicInteger(0)
    }

    /**
     * This is a var only because release replaces it, so that later dispatches see the wrapper
     * itself.
     */
    private var callback: IDigitalKeyCallback = digitalKeyCallback

    /**
     * Starts true; the first dispatch flips it to false exactly once through compareAndSet.
     */
    private val callbackPending = AtomicBoolean(true)
    private val id = idCounter.incrementAndGet()
    /**
     * The binder is captured once, so linkToDeath, unlinkToDeath and asBinder all use the caller's
     * binder even after callback has been replaced.
     */
    private val binder: IBinder = callback.asBinder()
    private val released = AtomicBoolean(false)

    init {
        binder.linkToDeath(this, 0)
        Logger2.logDebug(TAG, "execute $apiMethodName (id: $id)")
    }

    // Forwards only the first result to a live callback, then releases the binder link.
    private fun dispatchCallback(block: (IDigitalKeyCallback) -> Unit) {
        val cb = callback
        // Forwarding is skipped when the wrapper is already released or the caller's binder is
        // dead, but release below still runs either way.
        if (cb !== this && binder.isBinderAlive) {
            if (callbackPending.compareAndSet(true, false)) {
                try {
                    block(cb)
                } catch (t: Throwable) {
                    Logger2.error(TAG, "error (id: $id)", t)
                }
            } else {
                // This branch is reached only in a race: another thread has claimed the result but
                // has not yet released, so cb still points at the caller.
                Logger2.logError(TAG, "repeat callback $apiMethodName (id: $id)")
            }
        }
        release()
    }

    private fun release() {
        // The compareAndSet makes release run its body once, although both dispatchCallback and
        // binderDied call it.
        if (released.compareAndSet(false, true)) {
            Logger2.logError(TAG, "unlinkToDeath callback $apiMethodName (id: $id)")
            binder.unlinkToDeath(this, 0)
            // Pointing the callback at this wrapper marks it as released.
            this.callback = this
        }
    }

    /**
     * Called when the caller's process dies; after release, any later result finds callback ===
     * this and is dropped.
     */
    override fun binderDied() {
        release()
    }

    override fun onBooleanResult(result: Boolean) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onBooleanResult: $result")
            it.onBooleanResult(result)
        }
    }

    override fun onByteListResult(byteList: ByteArray?) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onByteListResult: ${byteList?.toHexString()}")
            it.onByteListResult(byteList)
        }
    }

    override fun onDigitalKeyDataResult(digitalKeyData: DigitalKeyData?) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onDigitalKeyDataResult: ${digitalKeyData?.digitalKeyId}")
            it.onDigitalKeyDataResult(digitalKeyData)
        }
    }

    override fun onDigitalKeySharingSessionResult(
        digitalKeySharingSession: DigitalKeySharingSession?
    ) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onDigitalKeySharingSessionResult: ${digitalKeySharingSession?.sessionId}")
            it.onDigitalKeySharingSessionResult(digitalKeySharingSession)
        }
    }

    override fun onDigitalKeySignatureResult(digitalKeySignatureResult: DigitalKeySignatureResult?) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onDigitalKeySignatureResult")
            it.onDigitalKeySignatureResult(digitalKeySignatureResult)
        }
    }

    override fun onIntListResult(intList: IntArray?) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onIntListResult: ${intList?.contentToString()}")
            it.onIntListResult(intList)
        }
    }

    override fun onIntegerResult(result: Int) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onIntegerResult: $result")
            it.onIntegerResult(result)
        }
    }

    override fun onRemoteError(errorCode: Int) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onRemoteError: $errorCode")
            // Remote errors are also recorded at ERROR level through the test log helper.
            TestDigitalKeyApiManager.getInstance().recordLog(TAG, "$apiMethodName (id: $id) onRemoteError: $errorCode", ILogRecordHelper.RecordLevel.ERROR)
            it.onRemoteError(errorCode)
        }
    }

    override fun onStringListResult(stringList: MutableList<String>?) {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onStringListResult: $stringList")
            it.onStringListResult(stringList)
        }
    }

    override fun onVoidResult() {
        dispatchCallback {
            Logger2.logDebug(TAG, "$apiMethodName (id: $id) onVoidResult")
            it.onVoidResult()
        }
    }

    /**
     * Returns the caller's binder, not a binder of the wrapper's own.
     */
    override fun asBinder(): IBinder = binder
}
