package app.network

import android.app.ActivityManager
import android.os.Bundle
import app.nativebridge.IdType
import app.nativebridge.NewsIdStore
import app.storage.AnalyticsTracker
import app.storage.Preferences
import android.preference.PreferenceManager
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import io.repro.android.Repro
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.R
import org.json.JSONObject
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
        Repro.sdkToken = null
        AppTracker.initTrackers(app)
        assertNull(Repro.sdkToken)
    }

    @Test
    fun customerIdGoesToGpWhenEnabledAndToAppsFlyer() {
        metaData.putString("disable_appsflyer", "0")
        AppTracker.sendCustomerId("C-5", null)
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("key_gp_customer_id", null))
        assertEquals("C-5", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))

        metaData.putString("enable_gp", "1")
        AppTracker.sendCustomerId("C-6", null)
        assertEquals("C-6", PreferenceManager.getDefaultSharedPreferences(app).getString("key_gp_customer_id", null))
    }

    @Test
    fun reproEventsCarryTheirKindAndProperties() {
        ReproTracker.trackShowEvent("top", "TopPage", mapOf("area" to "th"))
        val shown = Repro.events.last()
        assertEquals("top", shown[0])
        assertEquals(mapOf("className" to "TopPage", "event" to "show", "area" to "th"), shown[1])

        ReproTracker.trackCompleteEvent("reserve", "ReservePage", "booked", null)
        assertEquals("booked", (Repro.events.last()[1] as Map<*, *>)["eventName"])

        ReproTracker.trackSearchEvent("shops", "SearchPage", "https://x.test", "ramen", mapOf("page" to 2))
        val search = Repro.searches.last()
        assertEquals("shops", search.contentId)
        assertEquals("ramen", search.searchString)
        assertEquals(2, search.extras["page"])
    }

    @Test
    fun newsIdsArePrunedOfReadIdsNoLongerListed() {
        NewsIdStore.saveIdList(app, IdType.Campaign, setOf("a", "b"))
        NewsIdStore.markAsRead(app, IdType.Campaign, "a")
        NewsIdStore.markAsRead(app, IdType.Campaign, "b")
        NewsIdStore.saveIdList(app, IdType.Campaign, setOf("b", "c"))
        NewsIdStore.initialize(app)
        assertEquals(setOf("b"), NewsIdStore.getIdList(app, IdType.Campaign))
    }

    @Test
    fun utilsConvertAndTellWhereTheAppStands() {
        val bundle = Bundle().apply { putString("message", "hi"); putInt("n", 3) }
        assertEquals(mapOf("message" to "hi", "n" to 3), Utils.bundleToMap(bundle))
        assertEquals(mapOf("message" to "hi", "n" to 3), Utils.jsonToMap(JSONObject(Utils.bundleToJsonString(bundle)!!)))
        assertEquals(mapOf("a" to 1), Utils.jsonToMap(JSONObject().put("a", 1)))
        assertTrue(Utils.readRawResource(R.raw.repro_push_deeplink_xxx)!!.contains("rpr_body"))

        assertEquals(AppState.GONE, Utils.getAppState(app))
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        activityManager.setAppTasks(listOf(org.robolectric.shadows.ShadowAppTask.newInstance()))
        fun processWith(importance: Int) = listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).also { it.importance = importance })
        activityManager.setProcesses(processWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED))
        assertEquals(AppState.BACKGROUND, Utils.getAppState(app))
        activityManager.setProcesses(processWith(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
        assertEquals(AppState.FOREGROUND, Utils.getAppState(app))
    }
}
