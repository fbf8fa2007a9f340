/*
 * Checks tracker start-up and event forwarding in the Robolectric application. Metadata strings in
 * the package's application info enable or disable each tracker. The assertions read back what
 * AppTracker.initTrackers and ReproTracker passed into the Repro class. The last test checks how
 * NewsIdStore.initialize prunes read ids.
 */
package app.network

import app.nativebridge.IdType
import app.nativebridge.NewsIdStore
import app.storage.AnalyticsTracker
import app.storage.Preferences
import com.appsflyer.AppsFlyerLib
import io.repro.android.Repro
import jp.co.quarotia.QuarotiaFlutterApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackersTest {
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    private val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData

    @Before
    fun aQuietAppsFlyer() {
        // AppsFlyer's own servers are never called from here: its host is a closed loopback port.
        AppsFlyerLib.getInstance().setHost("", "127.0.0.1:9")
    }

    @Test
    fun initTrackersStartsEachTrackerUnlessItIsDisabled() {
        // Metadata is read when initTrackers runs, so it is set first. The FCM id stored in
        // Preferences becomes Repro's push registration id.
        metaData.putString("disable_appsflyer", "0")
        metaData.putString("appsflyer_sdk_key", "af-dev-key")
        metaData.putString("repro_sdk_token", "repro-token")
        Preferences.setGcmRegistrationId(app, "fcm-token-9")
        AppTracker.initTrackers(app)
        assertNotNull(AnalyticsTracker.getInstance())
        assertEquals("repro-token", Repro.sdkToken)
        assertTrue(Repro.pushNotificationEnabled)
        assertEquals("fcm-token-9", Repro.pushRegistrationId)

        metaData.putString("disable_repro", "1")
        // Clearing the token first means a null afterwards shows that the disabled Repro was not
        // started again.
        Repro.sdkToken = null
        AppTracker.initTrackers(app)
        assertNull(Repro.sdkToken)
    }

    @Test
    fun reproEventsCarryTheirKindAndProperties() {
        ReproTracker.trackShowEvent("top", "TopPage", mapOf("area" to "th"))
        val shown = Repro.events.last()
        assertEquals("top", shown[0])
        // The page class name and the event kind are merged into the given properties map.
        assertEquals(mapOf("className" to "TopPage", "event" to "show", "area" to "th"), shown[1])

        ReproTracker.trackCompleteEvent("reserve", "ReservePage", "booked", null)
        assertEquals("booked", (Repro.events.last()[1] as Map<*, *>)["eventName"])
    }

    @Test
    fun newsIdsArePrunedOfReadIdsNoLongerListed() {
        NewsIdStore.saveIdList(app, IdType.Campaign, setOf("a", "b"))
        NewsIdStore.markAsRead(app, IdType.Campaign, "a")
        NewsIdStore.markAsRead(app, IdType.Campaign, "b")
        // With the list now b and c, and both a and b marked read, getIdList after initialize
        // yields only b.
        NewsIdStore.saveIdList(app, IdType.Campaign, setOf("b", "c"))
        NewsIdStore.initialize(app)
        assertEquals(setOf("b"), NewsIdStore.getIdList(app, IdType.Campaign))
    }

}
