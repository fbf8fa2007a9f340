/*
 * Checks small library parts one at a time: an object pool's order and limits, type keys built
 * from reflected generic types, a mutex handing its lock to a waiting coroutine, and a semaphore
 * segment marking a cancelled slot. Each test builds its own instance and asserts only what the
 * instance shows from outside.
 */
package app

import app.pool.BoundedObjectPool
import app.sync.MutexKt
import app.sync.SemaphoreSegment
import app.sync.SemaphoreSupport
import app.types.TypeKey
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {
    @Test
    fun poolHandsBackTheLastReleasedAndRefusesDuplicatesAndOverflow() {
        // Capacity 2: a and b fill it, so the third release returns false. Releasing a again while
        // it is still held fails with IllegalStateException rather than returning false.
        val pool = BoundedObjectPool(2)
        val a = Any()
        val b = Any()
        assertTrue(pool.release(a))
        assertTrue(runCatching { pool.release(a) }.exceptionOrNull() is IllegalStateException)
        assertTrue(pool.release(b))
        assertFalse(pool.release(Any()))
        // Acquire hands back the most recently released object first, so b comes before a, then
        // null once the pool is empty.
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test
    fun typeKeysCompareAndPrintCanonicalTypes() {
        val listOfString = object : TypeToken<ArrayList<String>>() {}.type
        val key = TypeKey.ofType(listOfString)
        // Two separate anonymous TypeTokens give equal keys with equal hashes, so equality follows
        // the type and not the token instance.
        assertEquals(key, TypeKey.ofType(object : TypeToken<ArrayList<String>>() {}.type))
        assertEquals(key.hashCode(), TypeKey.ofType(object : TypeToken<ArrayList<String>>() {}.type).hashCode())
        assertNotEquals(key, TypeKey.ofType(object : TypeToken<ArrayList<Int>>() {}.type))
        assertEquals(ArrayList::class.java, key.rawType)
        assertEquals("java.util.ArrayList<java.lang.String>", key.toString())
        assertEquals(TypeKey.ofClass(String::class.java), TypeKey.ofType(String::class.java))
    }

    @Test
    fun mutexExcludesASecondOwnerUntilUnlocked() = runBlocking {
        val mutex = MutexKt.createMutex(false)
        val order = mutableListOf<String>()
        suspend fun lock(owner: Any) = mutex.lock(owner)
        lock("first")
        // UNDISPATCHED runs the child up to its suspending lock call at once, so it is already
        // waiting when yield hands control back.
        val second = launch(start = CoroutineStart.UNDISPATCHED) { lock("second"); order += "second locked" }
        yield()
        order += "first unlocks"
        mutex.unlock("first")
        second.join()
        assertEquals(listOf("first unlocks", "second locked"), order)
        // After first's unlock the lock belongs to second, so unlocking as first fails.
        assertTrue(runCatching { mutex.unlock("first") }.isFailure)
        mutex.unlock("second")
    }

    @Test
    fun semaphoreSegmentMarksCancelledSlots() {
        val segment = SemaphoreSegment(0, null, 0)
        // Only slot 3 gets the cancelled marker; slot 2 stays null.
        segment.onCancellation(3, null, kotlin.coroutines.EmptyCoroutineContext)
        assertSame(SemaphoreSupport.getCancelledMarker(), segment.slots.get(3))
        assertNull(segment.slots.get(2))
    }

}
