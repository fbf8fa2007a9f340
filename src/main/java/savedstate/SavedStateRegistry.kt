/*
 * Keeps one bundle of per-key component state between a restore and later saves. The owner must
 * call performAttach, then performRestore once, before any consumeRestoredStateForKey. Each
 * consume removes its key, and performSave writes back, under one outer key, only the keys nobody
 * consumed.
 */
package savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * Holds the state restored for its owner until each part consumes it by key; what is not consumed
 * is saved again.
 */
class SavedStateRegistry {
    private var attached = false
    private var restoredState: Bundle? = null

    private var isRestored = false

    fun performAttach(lifecycle: Lifecycle) {
        check(!attached) { "SavedStateRegistry was already attached." }
        attached = true
    }

    fun performRestore(savedState: Bundle?) {
        check(attached) { "You must call performAttach() before calling performRestore(Bundle)." }
        check(!isRestored) { "SavedStateRegistry was already restored." }
        // A null savedState, or one without the outer key, leaves nothing to consume, so every
        // later consume returns null.
        restoredState = savedState?.getBundle(SAVED_COMPONENTS_KEY)
        isRestored = true
    }

    fun consumeRestoredStateForKey(key: String): Bundle? {
        check(isRestored) { "You can consumeRestoredStateForKey only after super.onCreate of corresponding component" }
        val state = restoredState ?: return null
        val result = state.getBundle(key)
        state.remove(key)
        // Dropping the emptied bundle lets performSave skip writing the outer key at all.
        if (state.isEmpty) restoredState = null
        return result
    }

    fun performSave(outBundle: Bundle) {
        val components = Bundle()
        restoredState?.let { components.putAll(it) }
        if (!components.isEmpty) outBundle.putBundle(SAVED_COMPONENTS_KEY, components)
    }

    private companion object {
        const val SAVED_COMPONENTS_KEY = "androidx.lifecycle.BundlableSavedStateRegistry.key"
    }
}
