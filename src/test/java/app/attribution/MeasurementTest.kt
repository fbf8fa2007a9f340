/*
 * Drives two measurement wrappers. The first test hands MeasurementApi.MeasurementImpl a
 * MeasurementManager subclass that records each argument into calls, throws from registerTrigger
 * and reports the API as enabled. It checks that each call returns a future whose get yields the
 * platform's result or wraps its exception. The second test feeds calls through
 * MeasurementForwarder into a zzff client and checks which calls reach the client's events and
 * which reach registered listeners, then how stored properties are listed and cleared.
 */
package app.attribution

import android.net.Uri
import android.os.Bundle
import android.view.InputEvent
import androidx.privacysandbox.ads.adservices.measurement.DeletionRequest
import androidx.privacysandbox.ads.adservices.measurement.MeasurementManager
import androidx.privacysandbox.ads.adservices.measurement.SourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebSourceRegistrationRequest
import androidx.privacysandbox.ads.adservices.measurement.WebTriggerRegistrationRequest
import app.measurement.MeasurementForwarder
import com.google.android.gms.internal.measurement.zzff
import com.google.android.gms.measurement.internal.zzkc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class MeasurementTest {
    private class Platform : MeasurementManager() {
        val calls = mutableListOf<Any>()
        override suspend fun deleteRegistrations(deletionRequest: DeletionRequest) { calls += deletionRequest }
        override suspend fun registerSource(attributionSource: Uri, inputEvent: InputEvent?) { calls += attributionSource }
        /**
         * Throwing here lets the test see how a platform failure comes back through the future.
         */
        override suspend fun registerTrigger(trigger: Uri) { throw IllegalStateException("trigger refused") }
        override suspend fun registerWebSource(request: WebSourceRegistrationRequest) { calls += request }
        override suspend fun registerWebTrigger(request: WebTriggerRegistrationRequest) { calls += request }
        override suspend fun registerSource(request: SourceRegistrationRequest) { calls += request }
        override suspend fun getMeasurementApiStatus(): Int = MEASUREMENT_API_STATE_ENABLED
    }

    @Test
    fun eachMeasurementCallReachesThePlatformThroughAFuture() {
        val platform = Platform()
        val api = MeasurementApi.MeasurementImpl(platform)
        val uri = Uri.parse("https://ads.test/source")
        // get blocks until the call has finished, so calls is complete by the time it is checked.
        api.registerSource(uri, null).get()
        assertEquals(listOf<Any>(uri), platform.calls)
        assertEquals(MeasurementManager.MEASUREMENT_API_STATE_ENABLED, api.getMeasurementApiStatus().get())
        val failure = runCatching { api.registerTrigger(uri).get() }.exceptionOrNull()
        // The platform's IllegalStateException arrives as the cause of the ExecutionException
        // thrown by get.
        assertTrue(failure is ExecutionException && failure.cause is IllegalStateException)
    }

    @Test
    fun forwarderHandsEachCallToItsMatchingClientCall() {
        val client = zzff("1:123:android:abc")
        val forwarder = MeasurementForwarder(client)
        val heard = mutableListOf<String>()
        val listener = zzkc { _, name, _, _ -> heard += name }
        forwarder.zzu(listener)
        forwarder.zzt("app", "direct", Bundle(), 42L)
        forwarder.zzx(listener)
        forwarder.zzs("app", "after", Bundle())
        // heard holds only "direct", while the client records both events in order, with the
        // timestamp 42 kept on the first.
        assertEquals(listOf("direct"), heard)
        assertEquals(listOf("direct", "after"), client.events.map { it.getString("name") })
        assertEquals(42L, client.events[0].getLong("timestamp"))

        val intercepted = mutableListOf<String>()
        // Once zzw is set, the zzs event goes to it and the client's event count stays at 2.
        forwarder.zzw { _, name, _, _ -> intercepted += name }
        forwarder.zzs("app", "caught", Bundle())
        assertEquals(listOf("caught"), intercepted)
        assertEquals(2, client.events.size)

        forwarder.zzv(Bundle().apply { putString("origin", "app"); putString("name", "tier"); putString("value", "gold") })
        // The property built from the bundle's origin, name and value is listed once for app and
        // tier and appears in zzo's map. After zzq it is gone.
        assertEquals(1, forwarder.zzm("app", "tier").size)
        assertEquals(mapOf("tier" to "gold"), forwarder.zzo("app", "", false))
        forwarder.zzq("tier", "app", null)
        assertTrue(forwarder.zzm("app", "tier").isEmpty())

        forwarder.zzp("unit")
        forwarder.zzr("unit")
        assertTrue(client.adUnitExposureMillis.containsKey("unit"))
        assertEquals("1:123:android:abc", forwarder.zzh())
        assertEquals(client.zzn(), forwarder.zzi())
        // Two successive zzb calls give strictly increasing values.
        assertTrue(forwarder.zzb() < forwarder.zzb())
    }
}
