package statemachine

/** A state of a [CarKeyStateHandler] overriding enter/exit/processMessage directly. */
open class BaseState : com.android.internal.util.State()
