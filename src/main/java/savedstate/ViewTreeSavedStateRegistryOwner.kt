package savedstate

import android.view.View

/**
 * Set the [SavedStateRegistryOwner] associated with this [View].
 *
 * @param owner The [SavedStateRegistryOwner] owner to set
 */
fun setOwner(view: View, owner: SavedStateRegistryOwner?) {
    // A null owner stores null under this key, replacing any earlier owner.
    view.setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
