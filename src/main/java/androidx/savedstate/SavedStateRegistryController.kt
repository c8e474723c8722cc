package androidx.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * The constructor is private, so instances come only from create().
 */
class SavedStateRegistryController private constructor(private val owner: SavedStateRegistryOwner) {

    private val registry = SavedStateRegistry()
    /**
     * Set by performAttach so that performRestore attaches only when that has not already
     * happened.
     */
    private var restored = false

    val savedStateRegistry: SavedStateRegistry
        get() = registry

    /**
     * Adds a [Recreator] to the owner's lifecycle and attaches the registry to it.
     *
     * Only allowed while the owner's lifecycle is still in the INITIALIZED state.
     */
    fun performAttach() {
        val lifecycle = owner.lifecycle
        check(lifecycle.b() == Lifecycle.State.INITIALIZED) {
            "Restarter must be created only during owner's initialization stage"
        }
        lifecycle.a(Recreator(owner))
        registry.e(lifecycle)
        restored = true
    }

    /**
     * Restores the registry from [savedState], attaching first if that has not happened yet.
     * Fails once the owner has reached the STARTED state.
     *
     * @param savedState The previously saved state, or null.
     */
    fun performRestore(savedState: Bundle?) {
        // A caller may go straight to performRestore; attaching here still adds the Recreator
        // before the registry reads its state.
        if (!restored) {
            performAttach()
        }
        val lifecycle = owner.lifecycle
        // CREATED still passes this check; any state from STARTED onward fails it.
        check(!lifecycle.b().isAtLeast(Lifecycle.State.STARTED)) {
            "performRestore cannot be called when owner is ${lifecycle.b()}"
        }
        registry.f(savedState)
    }

    /** Writes the registry's state into [outBundle]. */
    fun performSave(outBundle: Bundle) {
        registry.g(outBundle)
    }

    companion object {

        /**
         * Instantiate [SavedStateRegistryController] for the given [SavedStateRegistryOwner]
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController {
            return SavedStateRegistryController(owner)
        }
    }
}
