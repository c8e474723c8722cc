/*
 * Runs the recipient side of a key-sharing session. It builds a CarKeySharingFriendStateMachine on
 * its own HandlerThread and arms a pin timer of about one day at construction. startSharingTimer
 * arms a separate 75-second timer. Every outcome, whether from the state machine, a timer or the
 * caller, goes through onSharingResult: type 0 is success, type 1 is failure and type 2 is an
 * intermediate event. Success and failure stop both timers, drop the dialog from
 * CarKeySharingDialogManager, and call resetFlow. resetFlow releases the machine, quits the thread
 * and settles the callbacks, so the flow cannot be used again afterwards.
 */
package app.carkey.flow

import android.content.Context
import android.os.HandlerThread
import app.cardkey.task.DeleteEndpointTask
import app.carkey.provider.Scp03Executors
import app.report.DigitalKeyStatistics
import com.jalrovik.utils.AppUtil
import com.oplus.cardigitalkey.dkf.manager.CarKeyApiEventManager
import com.oplus.cardigitalkey.dkf.manager.CarKeyEndpointManager
import com.oplus.cardigitalkey.dkf.manager.CarKeySharingDialogManager
import com.oplus.cardigitalkey.dkf.storage.CarKeySharingDialog
import com.oplus.cardigitalkey.dkf.storage.SharingDialogHelper
import com.oplus.cardigitalkey.dkf.task.net.sharing.RelinquishMailboxTask
import com.oplus.cardigitalkey.dkf.task.net.sharing.UpdateMailboxTask
import com.oplus.cardigitalkey.statemachine.ccc.CarKeySharingFriendStateMachine
import com.oplus.cardigitalkey.utils.ByteUtils
import com.oplus.cardigitalkey.utils.Logger2
import java.util.Timer
import java.util.TimerTask
import org.solrafen.android.ccc.digitalkey.DigitalKeySharingSession

/**
 * Results and errors go to the type 1 callback keyed by mCallAppName and mMailboxId. Completion
 * goes to the type 2 callback with the same key.
 */
class FriendSharingFlow(
    private val context: Context,
    private val dialog: CarKeySharingDialog,
    private val mMailboxId: String,
    private val mCallAppName: String
) : BaseFlow() {

    companion object {
        private const val TAG = "CarKeySharingFriendFlow"
        private const val HANDLER_THREAD_NAME = "FriendSharingFlow.StateMachine"
        /**
         * 75 * 1000 = 75,000 ms, the delay that startSharingTimer schedules.
         */
        private const val SHARING_ACTION_MAX_TIME = 75 * 1000
        /**
         * 86,400,000 + 30,000 = 86,430,000 ms, which is one day plus thirty seconds; it fits in an
         * Int and is widened to Long only when scheduled.
         */
        private const val PIN_MAX_MILLIS = 24 * 60 * 60 * 1000 + 30 * 1000
    }

    private var stateMachine: CarKeySharingFriendStateMachine? = null
    private var sharingTask: TimerTask? = null
    private var pinTask: TimerTask? = null
    /**
     * Property initializers run before init, so the looper already exists when the state machine
     * is created. resetFlow quits the thread and sets this field to null.
     */
    private var handlerThread: HandlerThread? = HandlerThread(HANDLER_THREAD_NAME).also {
        it.start()
    }
    private var sharingTimer: Timer = Timer()
    private var pinTimer: Timer = Timer()

    init {
        stateMachine = CarKeySharingFriendStateMachine.create(
            this, handlerThread!!.looper)
        startPinTimer()
    }

    private fun startPinTimer() {
        Logger2.info(TAG, "startPinTimer")
        // A java.util.Timer that has been cancelled rejects new tasks, and stopPinTimer cancels
        // the Timer itself, so a fresh Timer is built whenever an earlier task exists.
        if (pinTask != null) {
            stopPinTimer()
            pinTimer = Timer()
        }
        pinTask = object : TimerTask() {
            override fun run() {
                Logger2.error(TAG, "Pin timer triggered, reset sharing task and exit")
                DigitalKeyStatistics.setPostInitCode("CODE_PIN_TIMER_TRIGGERED")
                // On expiry, the endpoint keyed by the hex vehicle identifier is removed. Failure
                // 50018 then stops both timers and resets the flow.
                CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(dialog.endpoint!!.endpointConfiguration.vehicleIdentifier))
                onSharingResult(50018, 1)
            }
        }
        try {
            // schedule throws IllegalStateException if the Timer is already cancelled; the
            // exception is only logged, and no pin timeout is armed.
            pinTimer.schedule(pinTask, PIN_MAX_MILLIS.toLong())
        } catch (e: IllegalStateException) {
            Logger2.error(TAG, "sharingTimer is error")
        }
    }

    /**
     * Cancelling pinTimer ends its thread for good, and this method does not replace it.
     */
    fun stopPinTimer() {
        Logger2.info(TAG, "stopPinTimer")
        pinTask?.cancel()
        pinTimer.cancel()
        pinTask = null
    }

    /**
     * The three when branches map type 0 to a final success, 1 to a final failure and 2 to a
     * non-final event; any other value does nothing.
     */
    fun onSharingResult(errorCode: Int, type: Int, session: DigitalKeySharingSession? = null) {
        when (type) {
            // success
            0 -> {
                stopPinTimer()
                stopSharingTimer()
                Logger2.info(TAG, "callback success")
                // The session is handed to the type 1 callback before resetFlow removes that
                // callback.
                CarKeyApiEventManager.findCallback(1, mCallAppName, mMailboxId)?.callback?.onDigitalKeySharingSessionResult(session)
                CarKeySharingDialogManager.removeDialog(dialog)
                resetFlow(errorCode)
            }
            // failure
            1 -> {
                stopPinTimer()
                stopSharingTimer()
                Logger2.error(TAG, "callback fail")
                CarKeySharingDialogManager.removeDialog(dialog)
                // 50011 comes from the sharing timer while polling is ongoing. That path has just
                // saved the dialog, so the stored dialog is kept rather than deleted as "SHARED".
                if (errorCode != 50011) {
                    SharingDialogHelper.deleteDialogByMailboxId(dialog.mailboxId, "SHARED")
                }
                resetFlow(errorCode)
            }
            // intermediate event
            2 -> {
                // Timers and state stay untouched, so the flow continues.
                Logger2.debug(TAG, "callback event")
                CarKeyApiEventManager.findCallback(1, mCallAppName, mMailboxId)?.callback?.onDigitalKeySharingSessionResult(session)
            }
        }
    }

    /**
     * The pin window restarts at its full length and the sharing timeout is dropped. The caller
     * always gets 50017; errorCode does not reach the callback.
     */
    fun onPinError(errorCode: Int) {
        Logger2.error(TAG, "callbackPinError")
        stopSharingTimer()
        startPinTimer()
        CarKeyApiEventManager.findCallback(1, mCallAppName, mMailboxId)?.notifyRemoteError(
            50017
        )
    }

    /**
     * When the machine is already gone, only the type 2 callback keyed by the dialog's own appName
     * and mailboxId is failed with 50001 and removed.
     */
    fun cancelFlow() {
        val machine = stateMachine
        if (machine == null) {
            Logger2.error(TAG, "state machine null")
            DigitalKeyStatistics.setPostInitCode("CODE_CANCEL_STATE_MACHINE_NULL")
            CarKeyApiEventManager.findCallback(2, dialog.appName, dialog.mailboxId)?.notifyRemoteError(50001)
            CarKeyApiEventManager.removeCallback(2, dialog.appName, dialog.mailboxId)
            return
        }
        Logger2.info(TAG, "cancelFlow, current state ${machine.getStateName()}")
        // The flag is set on the dialog before sendCancel(4205), so it is already in place when
        // the cancel is sent.
        dialog.cancelledByFriend = true
        machine.sendCancel(4205)
        DigitalKeyStatistics.KeySharingStatistics.reportCancelSharing(
            AppUtil.getAppContext(),
            "ccc",
            ByteUtils.toHex(dialog.endpoint?.endpointConfiguration?.vehicleIdentifier) ?: "",
            dialog.mailboxId ?: "",
            dialog.mailboxConfiguration?.expiration ?: "",
            "friend"
        )
    }

    /**
     * Called from both final branches of onSharingResult. It can also run on timer threads.
     */
    fun resetFlow(errorCode: Int) {
        Logger2.error(TAG, "reset sharing flow")
        stateMachine?.let {
            // The lock is taken on the machine instance and the field is read again inside it. A
            // second concurrent reset then finds null and skips release.
            synchronized(it) {
                stateMachine?.release()
                stateMachine = null
            }
        }
        // quitSafely lets messages that are already due run before the looper stops.
        handlerThread?.quitSafely()
        handlerThread = null
        // Code 40001 ends the flow without an error callback; every other code is reported before
        // the callback is removed.
        if (errorCode != 40001) {
            CarKeyApiEventManager.findCallback(1, mCallAppName, mMailboxId)?.notifyRemoteError(errorCode)
        }
        DigitalKeyStatistics.setPhase("PHASE_FRIEND_SHARING_END")
        DigitalKeyStatistics.setStage("COMMAND_FRIEND_SHARING_END")
        CarKeyApiEventManager.removeCallback(1, mCallAppName, mMailboxId)
        CarKeyApiEventManager.findCallback(2, mCallAppName, mMailboxId)?.callback?.onVoidResult()
        CarKeyApiEventManager.removeCallback(2, mCallAppName, mMailboxId)
    }

    fun getContext(): Context {
        return context
    }

    fun getStateMachine(): CarKeySharingFriendStateMachine? {
        return stateMachine
    }

    fun getDialog(): CarKeySharingDialog {
        return dialog
    }

    /**
     * Any previous sharing timer is cancelled and replaced, so only one 75-second deadline is live
     * at a time.
     */
    fun startSharingTimer() {
        Logger2.info(TAG, "startSharingTimer")
        stopSharingTimer()
        sharingTimer = Timer()
        sharingTask = object : TimerTask() {
            override fun run() {
                Logger2.error(TAG, "Sharing timer triggered, reset sharing task and exit")
                stateMachine?.cancelSharing()
                // Polling decides the cleanup. When polling is ongoing, the mailbox is
                // relinquished and the dialog is kept (50011). Otherwise, the mailbox is updated,
                // the endpoint is deleted and the failure is reported as 50001.
                if (dialog.isPollingOngoing) {
                    DigitalKeyStatistics.setPostInitCode("CODE_ACCEPT_SHARING_TIMER_TRIGGERED_POLLING")
                    RelinquishMailboxTask(dialog).execute()
                    SharingDialogHelper.saveDialog(dialog)
                    onSharingResult(50011, 1)
                } else {
                    DigitalKeyStatistics.setPostInitCode("CODE_ACCEPT_SHARING_TIMER_TRIGGERED_NOT_POLLING")
                    // The update is sent only if the machine has not been released yet.
                    stateMachine?.let { UpdateMailboxTask(dialog).execute(it.buildCommand(5, 255)) }
                    // The dialog must carry an endpoint here; deletion runs only when a keyId
                    // exists.
                    dialog.endpoint!!.keyId?.let { DeleteEndpointTask(it, AppUtil.getAppContext(), Scp03Executors.createCccExecutor()).execute() }
                    CarKeyEndpointManager.removeEndpoint(ByteUtils.toHex(dialog.endpoint!!.endpointConfiguration.vehicleIdentifier))
                    onSharingResult(50001, 1)
                }
            }
        }
        try {
            sharingTimer.schedule(sharingTask, SHARING_ACTION_MAX_TIME.toLong())
        } catch (e: IllegalStateException) {
            Logger2.error(TAG, "sharingTimer is error")
        }
    }

    /**
     * Called before each new sharing timer is made and on both final results.
     */
    private fun stopSharingTimer() {
        Logger2.info(TAG, "stopSharingTimer")
        sharingTask?.cancel()
        sharingTimer.cancel()
        sharingTask = null
    }
}
