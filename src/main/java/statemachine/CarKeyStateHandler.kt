package statemachine

import android.os.Looper
import android.os.Message
import com.android.internal.util.StateMachine

/**
 * Base of the key, pairing, sharing and RKE state machines: the platform StateMachine with the
 * sender names the machines and their flows call. Every sender queues one message on the
 * machine's looper.
 */
open class CarKeyStateHandler(name: String, looper: Looper) : StateMachine(name, looper) {

    /** Assigning sets the state the machine starts in. */
    @set:JvmName("assignInitialState")
    var initialState: com.android.internal.util.State? = null
        set(value) {
            field = value
            if (value != null) setInitialState(value)
        }

    fun currentState(): com.android.internal.util.IState? = getCurrentState()

    /**
     * Transitions outside message processing (timers, posted work): the message what (a negative,
     * internal code) carries the target, and the transition runs when the machine handles it.
     */
    fun transitionWithDelay(what: Int, state: com.android.internal.util.IState) {
        sendMessage(obtainMessage(what, state))
    }

    override fun onPreHandleMessage(msg: Message) {
        val target = msg.obj
        if (msg.what < 0 && target is com.android.internal.util.IState) {
            transitionTo(target)
        }
    }

    override fun unhandledMessage(msg: Message?) {
        onUnhandledMessage(msg)
    }

    open fun onUnhandledMessage(msg: Message?) {}

    fun sendEvent(what: Int, arg1: Int = 0, arg2: Int = 0, obj: Any? = null) =
        sendMessage(what, arg1, arg2, obj)

    fun sendApduEvent(what: Int, arg1: Int, arg2: Int, obj: Any?) = sendMessage(what, arg1, arg2, obj)

    fun sendBondEvent(what: Int, arg1: Int, arg2: Int) = sendMessage(what, arg1, arg2)

    fun sendBundleEvent(what: Int, bundle: Any?) = sendMessage(what, bundle)

    fun dispatch(what: Int, obj: Any?) = sendMessage(what, obj)

    fun dispatchWithArgs(what: Int, arg1: Int, arg2: Int, obj: Any?) = sendMessage(what, arg1, arg2, obj)

    fun dispatchEvent(what: Int, arg1: Int) = sendMessage(what, arg1)

    fun dispatchEvent(what: Int, obj: Any?) = sendMessage(what, obj)

    fun dispatchErrorEvent(what: Int, arg1: Int, arg2: Int) = sendMessage(what, arg1, arg2)

    fun processCommand(what: Int, command: ByteArray) = sendMessage(what, command)

    fun sendCancel(what: Int) = sendMessage(what)

    /** Ends the machine: the pending messages are dropped and the current states exit. */
    fun release() = quit()

    fun finish() = quit()
}
