package statemachine

/** A state bound to its machine, with onEnter/onExit hooks in place of enter/exit. */
open class State(val machine: CarKeyStateHandler) : com.android.internal.util.State() {
    final override fun enter() = onEnter()

    final override fun exit() = onExit()

    open fun onEnter() {}

    open fun onExit() {}
}
