package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * Controller for [SavedStateRegistry] which connects it to
 * the given [SavedStateRegistryOwner].
 */
class SavedStateRegistryController private constructor(private val owner: SavedStateRegistryOwner) {
    private val registry = SavedStateRegistry()
    /**
     * Set only by performAttach. It lets performRestore attach on demand when the owner never
     * called performAttach itself.
     */
    private var restored = false

    /**
     * Returns `SavedStateRegistry` instance connected to the [SavedStateRegistryOwner].
     */
    val savedStateRegistry: SavedStateRegistry
        get() = registry

    /**
     * Attaches this class to the owner's lifecycle and enables restoration of the registry.
     *
     * @throws IllegalStateException if the owner's lifecycle is not in the
     * [Lifecycle.State.INITIALIZED] state.
     */
    fun performAttach() {
        val lifecycle = owner.getLifecycle()
        // Checked before the observer is added, so a rejected call leaves nothing registered on
        // the lifecycle.
        if (lifecycle.currentState !== Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during "
                    + "owner's initialization stage")
        }
        lifecycle.addObserver(SavedStateRestarter(owner))
        registry.performAttach(lifecycle)
        restored = true
    }

    /**
     * Call this method to restore the state, attaching to the lifecycle first if needed.
     *
     * @param savedState State from [performSave].
     * @throws IllegalStateException if the owner is already at least [Lifecycle.State.STARTED].
     */
    fun performRestore(savedState: Bundle?) {
        // If not yet attached and the owner is already past INITIALIZED, the exception comes from
        // performAttach rather than from the check below.
        if (!restored) {
            performAttach()
        }
        val lifecycle = owner.getLifecycle()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException("performRestore cannot be called when owner is "
                    + lifecycle.currentState)
        }
        // A null bundle is passed straight to the registry.
        registry.performRestore(savedState)
    }

    /**
     * Call this method to save the state of the registry.
     */
    fun performSave(outBundle: Bundle) {
        registry.performSave(outBundle)
    }

    companion object {
        /**
         * Provides a new instance SavedStateRegistryController
         * associated with the given SavedStateRegistryOwner.
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateRegistryController {
            return SavedStateRegistryController(owner)
        }
    }
}
