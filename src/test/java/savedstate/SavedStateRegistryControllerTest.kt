/*
 * Tests, under Robolectric, the controller that restores and saves a registry's state for an owner
 * whose lifecycle is a LifecycleRegistry. The first test checks that restored entries are handed
 * out once by key and that entries nobody consumed are saved again. The second checks that attach
 * and restore both throw once the owner is already CREATED.
 */
package savedstate

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedStateRegistryControllerTest {
    /**
     * Properties initialise in declaration order, so registry already exists when create(this)
     * receives the owner while it is still being built.
     */
    private class Owner : SavedStateRegistryOwner {
        val registry = LifecycleRegistry(this)
        val controller = SavedStateRegistryController.create(this)
        override fun getLifecycle(): Lifecycle = registry
        override val savedStateRegistry get() = controller.savedStateRegistry
    }

    /**
     * Fills a fresh Bundle through performSave and returns it, so each call shows what would be
     * saved at that moment.
     */
    private fun saved(owner: Owner) = Bundle().also { owner.controller.performSave(it) }

    @Test
    fun restoredStateIsConsumedByKeyAndTheRestIsSavedAgain() {
        val first = Owner()
        first.controller.performAttach()
        first.controller.performRestore(null)
        // Restoring from null leaves nothing to restore, so a save right after it writes nothing
        // at all.
        assertTrue(saved(first).isEmpty)

        val components = Bundle().apply {
            putBundle("form", Bundle().apply { putString("name", "Hana") })
            putBundle("list", Bundle().apply { putInt("scroll", 4) })
            putBundle("androidx.savedstate.Restarter", Bundle())
        }
        // Component states sit in a nested Bundle under the registry's key, which is the layout
        // performRestore reads.
        val state = Bundle().apply { putBundle("androidx.lifecycle.BundlableSavedStateRegistry.key", components) }
        val owner = Owner()
        // Restore runs while the owner is not yet CREATED; the second test shows the same call is
        // refused after that.
        owner.controller.performRestore(state)
        owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        assertEquals("Hana", owner.savedStateRegistry.consumeRestoredStateForKey("form")!!.getString("name"))
        // Consuming is one-shot, so a second read of the same key gives null.
        assertNull(owner.savedStateRegistry.consumeRestoredStateForKey("form"))
        val again = saved(owner).getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key")!!
        // Only list is saved again: form was consumed, and the Restarter entry is expected to be
        // gone as well.
        assertEquals(setOf("list"), again.keySet())
    }

    @Test
    fun attachIsRefusedOnceTheOwnerIsCreated() {
        val created = Owner()
        // Sets the state directly, without dispatching ON_CREATE.
        created.registry.currentState = Lifecycle.State.CREATED
        assertTrue(runCatching { created.controller.performAttach() }.exceptionOrNull() is IllegalStateException)
        assertTrue(runCatching { created.controller.performRestore(Bundle()) }.exceptionOrNull() is IllegalStateException)
        // Checks that the refused calls left no observer on the lifecycle.
        assertFalse(created.registry.observerCount > 0)
    }

}
