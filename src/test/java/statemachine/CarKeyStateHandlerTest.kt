/*
 * Runs a two-state machine on the main looper and checks, through its log, the order of state
 * entries, handled events, unhandled events and a transition requested from a posted runnable.
 * Each state handles only what 1 and leaves every other code to onUnhandledMessage. Idling the
 * looper runs the queued work before the log and the current state are checked.
 */
package statemachine

import android.os.Handler
import android.os.Looper
import android.os.Message
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarKeyStateHandlerTest {

    private class Machine : CarKeyStateHandler("test", Looper.getMainLooper()) {
        val log = mutableListOf<String>()
        val idle = Named("idle")
        val busy = Named("busy")

        inner class Named(private val label: String) : BaseState() {
            override fun enter() { log += "enter $label" }
            override fun processMessage(msg: Message): Boolean {
                // Returning false is what routes a message to onUnhandledMessage; for example,
                // sendEvent(9) logs "unhandled 9".
                if (msg.what != 1) return false
                log += "$label ${msg.arg1} ${msg.arg2} ${msg.obj}"
                return true
            }
        }

        init {
            addState(idle)
            addState(busy)
            // This is the state start enters, as the first expected log entry "enter idle" shows.
            initialState = idle
        }

        override fun onUnhandledMessage(msg: Message?) { log += "unhandled ${msg?.what}" }
    }

    @Test
    fun eventsReachTheStateAndDelayedTransitionsMoveIt() {
        val machine = Machine()
        machine.start()
        machine.sendEvent(1, 2, 3, "x")
        machine.sendEvent(9)
        // A transition asked for from outside message handling (a posted runnable or timer).
        Handler(Looper.getMainLooper()).post { machine.transitionWithDelay(-3, machine.busy) }
        shadowOf(Looper.getMainLooper()).idle()
        // Only arg1 is given, so the expected line "busy 4 0 null" shows arg2 defaulting to 0 and
        // obj to null.
        machine.sendEvent(1, 4)
        shadowOf(Looper.getMainLooper()).idle()
        // "unhandled -3" before "enter busy" means the delayed transition's message, with what -3,
        // passes through onUnhandledMessage before busy is entered.
        assertEquals(listOf("enter idle", "idle 2 3 x", "unhandled 9", "unhandled -3", "enter busy", "busy 4 0 null"), machine.log)
        assertEquals(machine.busy, machine.currentState())
    }
}
