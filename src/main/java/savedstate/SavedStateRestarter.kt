package savedstate

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Observes the owner's creation once and takes its own entry out of the restored state. */
internal class SavedStateRestarter(private val owner: SavedStateRegistryOwner) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_CREATE) return
        source.lifecycle.removeObserver(this)
        owner.savedStateRegistry.consumeRestoredStateForKey(COMPONENT_KEY)
    }

    private companion object {
        const val COMPONENT_KEY = "androidx.savedstate.Restarter"
    }
}
