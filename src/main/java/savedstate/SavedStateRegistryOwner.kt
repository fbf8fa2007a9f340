package savedstate

import androidx.lifecycle.LifecycleOwner

/** A [LifecycleOwner] that holds a [SavedStateRegistry]. */
interface SavedStateRegistryOwner : LifecycleOwner {
    val savedStateRegistry: SavedStateRegistry
}
