/*
 * Runs the owner side of a key-sharing session. The constructor starts a HandlerThread and builds
 * a CarKeySharingOwnerStateMachine on its looper. Results go through onSharingResult: type 0 is
 * success, type 1 is failure and type 2 is an intermediate event. Final results remove the dialog
 * and call resetFlow, which releases the machine and thread and settles the callbacks. Result
 * callbacks use type 0 keyed by the dialog's session id; completion callbacks use type 2 keyed by
 * the mailbox id. Unlike the friend flow, there are no timers here.
 */
package app.carkey.flow

import android.content.Context
import android.os.HandlerThread
import com.jalrovik.utils.AppUtil
import app.report.DigitalKeyStatistics
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.SharingDialogHelper
import com.oplus.cardigitalkey.statemachine.ccc.CarKeySharingOwnerStateMachine
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession

class OwnerSharingFlow(private val sharingDialog: CarKeySharingDialog,
                       private val context: Context,
                       private val callAppName: String) : BaseFlow() {

    companion object {
        private const val TAG = "CarKeySharingOwnerFlow"
    }

    /**
     * The field is null after releaseStateMachine; cancelFlow checks it to detect a finished flow.
     */
    private var stateMachine: CarKeySharingOwnerStateMachine? = null

    private var handlerThread: HandlerThread? = null

    init {
        Logger2.debug(TAG, "Init")
        handlerThread = HandlerThread("CarKeySharingOwnerFlow.StateMachine").also {
            it.start()
        }
        stateMachine = CarKeySharingOwnerStateMachine.create(this, handlerThread!!.looper)
    }

    /**
     * The lock is taken on the machine and the field is read again inside it, so overlapping
     * releases call release at most once. quitSafely drains messages that are already due.
     */
    private fun releaseStateMachine() {
        stateMachine?.let { machine ->
            synchronized(machine) {
                stateMachine?.release()
                stateMachine = null
            }
        }
        handlerThread?.apply {
            quitSafely()
            handlerThread = null
        }
    }

    fun onSharingResult(errorCode: Int, type: Int, session: DigitalKeySharingSession? = null) {
        when (type) {
            // success
            0 -> {
                Logger2.info(TAG, "callback success")
                // The session reaches the type 0 callback before resetFlow removes that callback.
                CarKeyApiEventManager.findCallback(0, callAppName, sharingDialog.session.sessionId)?.callback?.onDigitalKeySharingSessionResult(session)
                CarKeySharingDialogManager.removeDialog(sharingDialog)
                resetFlow(errorCode)
            }
            // failure
            1 -> {
                Logger2.error(TAG, "callback fail")
                CarKeySharingDialogManager.removeDialog(sharingDialog)
                // Every owner failure deletes the stored dialog as "OWNER". This flow has no
                // exception like the friend flow's 50011.
                SharingDialogHelper.deleteDialogByMailboxId(sharingDialog.mailboxId, "OWNER")
                resetFlow(errorCode)
            }
            // intermediate event
            2 -> {
                Logger2.debug(TAG, "callback event")
                // Nothing is released, so the session continues.
                CarKeyApiEventManager.findCallback(0, callAppName, sharingDialog.session.sessionId)?.callback?.onDigitalKeySharingSessionResult(session)
            }
        }
    }

    /**
     * When the machine is already released, the type 2 callback keyed by the dialog's appName and
     * mailboxId gets 50001 and is removed.
     */
    fun cancelFlow() {
        val machine = stateMachine
        if (machine == null) {
            Logger2.error(TAG, "state machine null")
            DigitalKeyStatistics.setPostInitCode("CODE_CANCEL_STATE_MACHINE_NULL")
            CarKeyApiEventManager.findCallback(2, sharingDialog.appName, sharingDialog.mailboxId)?.notifyRemoteError(50001)
            CarKeyApiEventManager.removeCallback(2, sharingDialog.appName, sharingDialog.mailboxId)
            return
        }
        Logger2.info(TAG, "cancelFlow, current state ${machine.getStateName()}")
        // The flag is set before sendCancel(4205), so it is already on the dialog when the cancel
        // is sent.
        sharingDialog.cancelledByOwner = true
        machine.sendCancel(4205)
        DigitalKeyStatistics.KeySharingStatistics.reportCancelSharing(
            AppUtil.getAppContext(),
            "ccc",
            ByteUtils.toHex(sharingDialog.endpoint?.endpointConfiguration?.vehicleIdentifier) ?: "",
            sharingDialog.mailboxId ?: "",
            sharingDialog.mailboxConfiguration?.expiration ?: "",
            "owner"
        )
    }

    /**
     * The machine is released first, so a later cancelFlow takes the null path.
     */
    fun resetFlow(errorCode: Int) {
        Logger2.error(TAG, "reset sharing flow")
        releaseStateMachine()
        // Code 40001 ends the flow without an error callback.
        if (errorCode != 40001) {
            CarKeyApiEventManager.findCallback(0, callAppName, sharingDialog.session.sessionId)?.notifyRemoteError(errorCode)
        }
        DigitalKeyStatistics.setPhase("PHASE_OWNER_SHARING_END")
        DigitalKeyStatistics.setStage("COMMAND_OWNER_SHARING_END")
        CarKeyApiEventManager.removeCallback(0, callAppName, sharingDialog.session.sessionId)
        // The type 2 completion callback is keyed by callAppName and mailboxId. It is notified,
        // then removed.
        CarKeyApiEventManager.findCallback(2, callAppName, sharingDialog.mailboxId)?.callback?.onVoidResult()
        CarKeyApiEventManager.removeCallback(2, callAppName, sharingDialog.mailboxId)
    }

    /**
     * Returns null once the flow has been reset.
     */
    fun getStateMachine() = stateMachine

    fun getDialog() = sharingDialog

}
