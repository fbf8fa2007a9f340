/*
 * Drives the method channel between Dart and the native app under Robolectric, one test per
 * channel method or platform view. Each test sends a named call through DartSide, waits for the
 * reply, and parses its JSON string. It then checks what the native side did: values kept in
 * preferences, data handed to Repro, AppsFlyer, Firebase or the beacon SDK, activities or services
 * started, or window attributes changed. Setup points the manifest meta-data at the servers built
 * here and restarts the location tracker, and teardown closes those servers and deletes every
 * FirebaseApp. Tests that need the activity build it through mainActivity(), and a few read calls
 * the native side sent to Dart from dart.received.
 */
package jp.co.quarotia

import android.Manifest
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import app.nativebridge.GeoLocationTracker
import app.nativebridge.IdType
import app.nativebridge.NewsIdStore
import app.push.base.BaseServerPushHandler
import app.storage.Preferences
import com.appsflyer.AppsFlyerLib
import com.appsflyer.AppsFlyerProperties
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import io.flutter.embedding.engine.FlutterEngineCache
import io.repro.android.Repro
import jp.co.bradavio.AIBeaconSDK.AIBeaconJobService
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIBeaconService
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.activity.DeeplinkReceiverActivity
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.DartSide
import stubs.PpsdkAppAuthServer
import stubs.Start
import stubs.SupcoloServer

/**
 * Robolectric gives each test a fresh application, so the fields below are rebuilt for every test
 * method.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelCallsTest {
    /**
     * The cast fails if the manifest names another Application class, and the tests read
     * mainActivity and mainReady from this type.
     */
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    /**
     * Sends channel calls as Dart would and records every call the native side makes towards Dart
     * in received.
     */
    private val dart = DartSide()
    /**
     * Local server whose URL replaces ppsdk_app_auth_url, so authentication requests stay on this
     * machine.
     */
    private val auth = PpsdkAppAuthServer()
    /**
     * Local server that records registered users in users, checked by the supcoloWebView test.
     */
    private val supcolo = SupcoloServer()

    @Before
    fun pointTheAppAtTheStubServers() {
        // Edits the meta-data inside Robolectric's package info, so later reads of the manifest
        // meta-data return these URLs instead of the manifest's own.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("ppsdk_app_auth_url", auth.url)
            putString("supcolo_api_url", supcolo.url)
            // The beacon API is sent to a loopback address, so no beacon request leaves the
            // machine.
            putString("aibeacon_api_base_url", "http://127.0.0.1:9/")
        }
        // Each test is a fresh process: the location tracker forgets the previous test's application.
        GeoLocationTracker::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Tracking starts before any test grants a location permission, so tests that need a fix
        // grant it and call startTracking again.
        GeoLocationTracker.getInstance(app).startTracking()
    }

    @After
    fun stop() {
        // Closing both servers frees their sockets, so the next test can open new ones.
        auth.close()
        supcolo.close()
        // The default FirebaseApp made in mainActivity() would otherwise carry into the next test,
        // and initializeApp on an existing default app throws.
        FirebaseApp.getApps(app).forEach { it.delete() }
    }

    /**
     * Every reply is expected to carry a JSON string. A reply with a non-String value makes the
     * cast throw, and malformed JSON makes JSONObject throw, so both fail the test.
     */
    private fun call(method: String, arguments: String? = null): JSONObject {
        // dart.call sends the call and dart.await blocks until the native side answers it.
        val reply = dart.await(dart.call(method, arguments))
        return JSONObject(reply.value as String)
    }

    // MainActivity runs with the default FirebaseApp, which the manifest's FirebaseInitProvider makes on a device.
    private fun mainActivity(): MainActivity {
        FirebaseApp.initializeApp(app)
        // setup() takes the activity through create, start and resume. idle() then runs whatever
        // the activity posted to the main looper, so its channel handlers are registered before
        // the test calls them.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Runs every task queued on the main looper. The tests need this after anything that replies
     * or starts work asynchronously.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(app)

    @Test
    fun unknownMethodsAreNotImplementedAndAppKillLetsGoOfTheActivity() {
        mainActivity()
        // A method the handler does not know comes back as notImplemented, not as an error reply.
        assertTrue(dart.await(dart.call("noSuchMethod")).notImplemented)
        val kill = dart.await(dart.call("appKill"))
        // done with notImplemented false shows that appKill was handled and answered.
        assertTrue(kill.done && !kill.notImplemented)
        // After appKill the application no longer holds the activity.
        assertNull(app.mainActivity)
    }

    @Test
    fun clearCachedReservationsClearsTheNamedCache() {
        // Stores reservation info so that key_reservation_info exists before the clear.
        Preferences.setReservationInfo(app, JSONObject().put("id", 1), JSONObject().put("shop", "A"))
        // Only the cachedType RESERVATION clears the cache, as the OTHER call below shows by
        // returning false.
        assertTrue(call("clearCachedReservations", """{"cachedType":"RESERVATION"}""").getBoolean("result"))
        assertFalse(prefs().contains("key_reservation_info"))
        assertFalse(call("clearCachedReservations", """{"cachedType":"OTHER"}""").getBoolean("result"))
    }

    @Test
    fun clearUserInfoForgetsTheAccount() {
        Preferences.setAccountUserId(app, "u1")
        assertTrue(call("clearUserInfo").getBoolean("result"))
        assertNull(Preferences.getAccountUserId(app))
    }

    @Test
    fun getDefaultRegionIsThailand() {
        assertEquals("th", call("getDefaultRegion").getString("defaultRegion"))
    }

    /**
     * Covers four sinks of one call: Repro's user id and profiles, the beacon SDK's custom
     * parameters, AppsFlyer's user id, and, only once enable_gp is "1", the key_gp_customer_id
     * preference.
     */
    @Test
    fun sendCustomerIdReachesReproWithTypedProfiles() {
        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // "0" here turns AppsFlyer on for this test, so the customer id reaches
        // AppsFlyerProperties.
        metaData.putString("disable_appsflyer", "0")
        // The AppsFlyer host is a loopback address, so its requests stay on this machine.
        AppsFlyerLib.getInstance().setHost("", "127.0.0.1:9")
        // The profiles mix a boolean, a date string under a Japanese key and a number, to show
        // each value keeps or gains a type.
        val reply = call("sendCustomerId2GP", """{"customerId":"C-42","profiles":{"member":true,"最終予約完了日":"2026-12-01","rank":3}}""")
        assertTrue(reply.getBoolean("result"))
        assertEquals("C-42", Repro.userId)
        // The boolean true reaches Repro as the string "true", and the number 3 as "3".
        assertEquals("true", Repro.userProfiles["member"])
        assertEquals("3", Repro.userProfiles["rank"])
        // Under this key the date string becomes a java.util.Date, unlike the other profile
        // values.
        assertTrue(Repro.userProfiles["最終予約完了日"] is java.util.Date)
        // customParameters is private in the beacon SDK, so it is read by reflection to confirm
        // customer_id was set.
        assertEquals("C-42", AIBeaconManager.sharedInstance().let { it.javaClass.getDeclaredField("customParameters").apply { isAccessible = true }.get(it) as Map<*, *> }["customer_id"])
        assertEquals("C-42", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID))
        // GrowthPush gets the id only when it is enabled.
        assertNull(prefs().getString("key_gp_customer_id", null))
        metaData.putString("enable_gp", "1")
        // The second call has no profiles, which shows that profiles may be left out.
        call("sendCustomerId2GP", """{"customerId":"C-43"}""")
        assertEquals("C-43", prefs().getString("key_gp_customer_id", null))
    }

    @Test
    fun evveTroHandsTheStoredCustomerToTheSdk() {
        // The activity must exist because the PPSDK manager is reached through it.
        mainActivity()
        Preferences.setCustomerId(app, "C1237")
        assertTrue(call("EvveTro").getBoolean("result"))
        assertEquals("C1237", PPSDKManager.sharedManager(app).getLogLinkId())
        // For customer id C1237 the userGroup segment the SDK holds is expected to be "7".
        assertEquals("7", PPSDKManager.sharedManager(app).getUserSegmentWithKey("userGroup"))
    }

    @Test
    fun saveUserAndPassStoresTheAccountOnlyWhenComplete() {
        // Without a password the account is not saved and the reply is false.
        assertFalse(call("saveUserAndPass", """{"userId":"u1"}""").getBoolean("result"))
        assertTrue(call("saveUserAndPass", """{"userId":"u1","password":"pw-1","mailConfirmed":true}""").getBoolean("result"))
        // The raw preference must not contain the plain password, while getAccountPassword below
        // still returns it.
        assertFalse(prefs().getString("key_account_password_base64", null)!!.contains("pw-1"))
        assertEquals("pw-1", Preferences.getAccountPassword(app))
        assertTrue(Preferences.isAuthMailConfirmed(app))
        // A full save also sets the login-once flag.
        assertTrue(Preferences.getLoginWhenOnce(app))
        Preferences.clearAccount(app)
        // clearAccount removes the password, so the getter returns null.
        assertNull(Preferences.getAccountPassword(app))
    }

    @Test
    fun getDeviceLocaleTakesTheCountryFromTheLocationAfterADay() {
        // Permission is granted before tracking restarts, so the tracker can receive locations.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A manual locale date far in the past puts the last manual choice more than a day back,
        // so the location may decide the country.
        Preferences.setManualLocaleSettingDate(app, "2020/01/01 00:00")
        // One fix is simulated before tracking restarts and another after, so the tracker has a
        // location either way.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.68; longitude = 139.76; time = System.currentTimeMillis() })
        GeoLocationTracker.getInstance(app).startTracking()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.68; longitude = 139.76; time = System.currentTimeMillis() })
        val reply = call("getDeviceLocale")
        // A fix at latitude 35.68, longitude 139.76 gives the country "ja", and the same value is
        // stored as the locale.
        assertEquals("ja", reply.getString("country"))
        assertEquals("ja", Preferences.getLocal(app))
    }

    @Test
    fun getLocationServiceStatTellsThePermission() {
        // hasPermission follows whether ACCESS_FINE_LOCATION is granted, checked before and after
        // granting it.
        assertFalse(call("getLocationServiceStat").getJSONObject("serviceStatus").getBoolean("hasPermission"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertTrue(call("getLocationServiceStat").getJSONObject("serviceStatus").getBoolean("hasPermission"))
    }

    @Test
    fun storePreferencesStoresTheFirstSettingGiven() {
        // Each call carries one kind of setting: lang, then locale with localeSet and setDate,
        // then firstOpen.
        assertTrue(call("storePreferences", """{"settingParams":{"lang":"en"}}""").getBoolean("result"))
        assertEquals("en", Preferences.getLang(app))
        call("storePreferences", """{"settingParams":{"localeSet":1,"locale":"tw","setDate":"2026/12/01 10:00"}}""")
        assertEquals("tw", Preferences.getLocal(app))
        call("storePreferences", """{"settingParams":{"firstOpen":1}}""")
        // After storing firstOpen, isAppFirstOpen reports true.
        assertTrue(call("isAppFirstOpen").getBoolean("isFirstOpen"))
    }

    @Test
    fun applyUserProfileReachesReproOnceTheUserIsKnown() {
        // A customer id is set first, because applyUserProfile is expected to reach Repro only
        // once the user is known.
        call("sendCustomerId2GP", """{"customerId":"C-7"}""")
        assertTrue(call("applyUserProfile", """{"favourite":"ramen"}""").getBoolean("result"))
        assertEquals("ramen", Repro.userProfiles["favourite"])
    }

    @Test
    fun applyEnvParamsNeedsParameters() {
        // With no arguments the reply is false, and any parameter object makes it true.
        assertFalse(call("applyEnvParams2Native").getBoolean("result"))
        assertTrue(call("applyEnvParams2Native", """{"env":"prd"}""").getBoolean("result"))
    }

    @Test
    fun countupReservedAsksForAReviewAtTheThreshold() {
        // The first count gives shouldAskReview false.
        assertFalse(call("countupReserved").getBoolean("shouldAskReview"))
        call("countupReserved")
        // The third call brings reservedCnt to 3, which is where shouldAskReview turns true.
        val third = call("countupReserved")
        assertEquals(3, third.getInt("reservedCnt"))
        assertTrue(third.getBoolean("shouldAskReview"))
        // Once showRequestReview is stored, the fourth count no longer asks, even past the
        // threshold.
        call("storePreferences", """{"settingParams":{"showRequestReview":1}}""")
        assertFalse(call("countupReserved").getBoolean("shouldAskReview"))
    }

    @Test
    fun startApplicationAnswersOnceTheActivityIsReadyAndStartsTheServices() {
        mainActivity()
        Preferences.setCustomerId(app, "C-1")
        // Saves campaign ids c1 and c2 and marks only c2 as read.
        NewsIdStore.saveIdList(app, IdType.Campaign, setOf("c1", "c2"))
        NewsIdStore.markAsRead(app, IdType.Campaign, "c2")
        val reply = call("startApplication")
        assertTrue(reply.getBoolean("result"))
        assertTrue(reply.getBoolean("isInitialized"))
        assertEquals("C-1", reply.getString("customerId"))
        // Read ids come back as a JSON array string under readIdList.<key>, so the campaign list
        // reads ["c2"].
        assertEquals("[\"c2\"]", reply.getString("readIdList." + IdType.Campaign.key))
        // A successful startApplication marks the application main-ready, which other tests set
        // directly to reach Dart.
        assertTrue(app.mainReady)
        // isInitialized is private and static in the beacon manager, so it is invoked by
        // reflection with a null receiver.
        assertTrue(AIBeaconManager::class.java.getDeclaredMethod("isInitialized").apply { isAccessible = true }.invoke(null) as Boolean)
    }

    @Test
    fun startApplicationStartsBeaconMonitoringOnceTheUserAllowsIt() {
        val activity = mainActivity()
        // startApplication asks for location permission instead of starting beacon monitoring at
        // once.
        call("startApplication")
        // The request Android keeps: the first one started for result; a later one is cancelled.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.action)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!)
        // No service has started yet, because monitoring waits for the user's answer.
        assertNull(shadowOf(app).peekNextStartedService())

        // Answering the recorded request with allow = true delivers a granted result to the
        // activity.
        Start.answerPermissionRequest(activity, asked, allow = true)
        idle()
        // Once allowed, the beacon service is started.
        assertEquals(AIBeaconService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // single() also proves exactly one job is pending, and that job runs the beacon job
        // service.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(AIBeaconJobService::class.java.name, job.service.className)
    }

    @Test
    fun supcoloWebViewRegistersTheUserAndOpensTheContents() {
        val activity = mainActivity()
        // All five user fields are sent, and the reply is true once the user is registered and the
        // contents open.
        assertTrue(call("supcoloWebView", """{"userId":"u9","gender":"f","dob":"2000-01-01","prefecture":"13","email":"a@b.test"}""").getBoolean("result"))
        // single() proves exactly one registration reached the server.
        assertEquals("u9", supcolo.users.single().getString("userId"))
        // The user's personal data stays out of the system log.
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("a@b.test") || it.msg.contains("2000-01-01") })
        // The contents open through an ACTION_VIEW activity started from the activity.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Without arguments nothing is registered and the reply is false.
        assertFalse(call("supcoloWebView").getBoolean("result"))
    }

    @Test
    fun getCurrentLocationNeedsThePermission() {
        // Without permission the reply carries an error code under EXCEPTION_OCCURED, not
        // coordinates.
        assertEquals("ERR_CD_NO_PERMISSION", call("getCurrentLocation").getString("EXCEPTION_OCCURED"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Tracking restarts after the grant so the simulated fix below reaches the tracker.
        GeoLocationTracker.getInstance(app).startTracking()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 13.75; longitude = 100.5; time = System.currentTimeMillis() })
        val reply = call("getCurrentLocation")
        // The coordinates come back unchanged, compared with a 1e-9 tolerance for doubles.
        assertEquals(13.75, reply.getDouble("lat"), 1e-9)
        assertEquals(100.5, reply.getDouble("lng"), 1e-9)
    }

    @Test
    fun confirmHasProcForReturnBGHandsOverTheTappedPushOnce() {
        val activity = mainActivity()
        val push = JSONObject().put(BaseServerPushHandler.NOTIFICATION_TYPE_KEY, "Reservation").put(BaseServerPushHandler.NOTIFICATION_MESSAGE_KEY, "Your table")
        // Feeds a tapped push the way a notification tap delivers it: its JSON string under
        // RECEIVED_PUSH_DATA_KEY.
        activity.handleNotificationExtras(android.os.Bundle().apply { putString(BaseServerPushHandler.RECEIVED_PUSH_DATA_KEY, push.toString()) })
        // afterProcs is a JSON array string, and its first entry carries the push's message.
        assertEquals("Your table", org.json.JSONArray(call("confirmHasProcForReturnBG").getString("afterProcs")).getJSONObject(0).getString(BaseServerPushHandler.NOTIFICATION_MESSAGE_KEY))
        // A second call gets an empty array, so each pending push is handed over once.
        assertEquals("[]", call("confirmHasProcForReturnBG").getString("afterProcs"))
    }

    @Test
    fun hasReceiveSrvPushAuthTellsWhetherNotificationsAreOn() {
        // hasAuth is an integer, 1 while notifications are enabled and 0 once the shadow
        // NotificationManager reports them disabled.
        assertEquals(1, call("hasReceiveSrvPushAuth").getInt("hasAuth"))
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
        assertEquals(0, call("hasReceiveSrvPushAuth").getInt("hasAuth"))
    }

    @Test
    fun changeBrightnessRaisesTheScreenAndSaysSo() {
        val activity = mainActivity()
        // brightnessUp arrives as the string "1".
        assertTrue(call("changeBrightness", """{"brightnessUp":"1"}""").getBoolean("result"))
        // Raising the brightness sets the window's brightness override to full.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.window.attributes.screenBrightness)
    }

    @Test
    fun trackingEventGoesToEachNamedTracker() {
        // A customer id is set first so that Repro takes the tracked event.
        call("sendCustomerId2GP", """{"customerId":"C-8"}""")
        // One event names two trackers: the firebase object feeds Firebase Analytics and the repro
        // object feeds Repro.
        val event = """{"class_name":"TopPage","event_type":"tap","firebase":{"btn_name":"banner"},"repro":{"view_name":"top","btn_name":"reserve"}}"""
        call("trackingEvent", event)
        val (name, params) = FirebaseAnalytics.getInstance(app).events.last().let { it.first to it.second }
        assertEquals(FirebaseAnalytics.Event.SELECT_CONTENT, name)
        // The firebase btn_name becomes ITEM_ID of a SELECT_CONTENT event.
        assertEquals("banner", params.getString(FirebaseAnalytics.Param.ITEM_ID))
        val (eventName, properties) = Repro.events.last().let { it[0] to it[1] as Map<*, *> }
        // Repro's event name is the repro view_name, and class_name and btn_name become className
        // and buttonName.
        assertEquals("top", eventName)
        assertEquals("reserve", properties["buttonName"])
        assertEquals("TopPage", properties["className"])

        // A search event_type turns into a Repro search instead of a plain event.
        call("trackingEvent", """{"class_name":"SearchPage","event_type":"search","keyword":"ramen","repro":{"view_name":"shops","page":2}}""")
        val search = Repro.searches.last()
        assertEquals("shops", search.contentId)
        // view_name becomes contentId and the top-level keyword becomes searchString.
        assertEquals("ramen", search.searchString)
        // The extras carry an empty url, className, and the page number 2 as an Int.
        assertEquals(mapOf("url" to "", "className" to "SearchPage", "page" to 2), search.extras)
    }

    @Test
    fun trackingEventReachesAppsFlyerWithItsAttributes() {
        // Meta-data "0" enables AppsFlyer and setHost keeps its traffic on the loopback address.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("disable_appsflyer", "0")
        AppsFlyerLib.getInstance().setHost("", "127.0.0.1:9")
        // Old log lines are cleared so the check below only sees this call's output.
        ShadowLog.clear()
        call("trackingEvent", """{"class_name":"TopPage","event_type":"tap","appsflyer":{"btn_name":"banner","price":100},"price":"200"}""")
        // The logged line takes btn_name and class_name. The top-level price "200" is logged, not
        // the appsflyer object's price 100.
        assertTrue(ShadowLog.getLogs().any { it.msg == "@@@ appsflyer tracking banner,TopPage,{price=200}" })
    }

    @Test
    fun openUrlOnOtherAppOpensTheUrl() {
        assertTrue(call("openUrlOnOtherApp", """{"url":"https://shop.test/"}""").getBoolean("result"))
        // The URL is opened from the application context, with the URL as the intent's data.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("https://shop.test/", opened.dataString)
    }

    @Test
    fun openLocPermissionViewRepliesWithTheUsersAnswer() {
        val activity = mainActivity()
        // The call is sent without awaiting, because the reply only comes after the user answers.
        val reply = dart.call("openLocPermissionView")
        idle()
        // After idling, the reply is still open while the permission dialog is pending.
        assertFalse(reply.done)
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0])
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // 0 is PackageManager.PERMISSION_GRANTED, so both requested permissions are reported as
        // granted.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        assertTrue(JSONObject(dart.await(reply).value as String).getBoolean("granted"))
        // The held result is cleared after the reply, so a later answer cannot reply twice.
        assertNull(MainActivity.pendingResult)
    }

    @Test
    fun openAppSettingViewOpensTheAppsOwnSettings() {
        val activity = mainActivity()
        assertTrue(call("openAppSettingView", """{"settingType":"push"}""").getBoolean("result"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.action)
        // The push settings open this app's details page, named by a package: URI.
        assertEquals("package:jp.co.quarotia", opened.dataString)
        assertTrue(call("openAppSettingView", """{"settingType":"location"}""").getBoolean("result"))
        // The location settings are started for a result, so they show under
        // nextStartedActivityForResult.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // An unknown settingType opens nothing and answers false.
        assertFalse(call("openAppSettingView", """{"settingType":"other"}""").getBoolean("result"))
    }

    @Test
    fun changeSoftInputModeSetsTheWindowMode() {
        val activity = mainActivity()
        call("changeSoftInputMode", """{"softInputMode":"adjustPan"}""")
        // softInputMode also carries state bits, so only the adjust bits are compared.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
    }

    @Test
    fun manageNewsIdsStoresListsAndReadIds() {
        // The announcement list is sent as a JSON array string and a2 is then marked read.
        call("manageNewsIds", """{"target":"announcement","setNewsIdList":"[\"a1\",\"a2\"]"}""")
        call("manageNewsIds", """{"target":"announcement","addReadId":"a2"}""")
        // getIdList for announcements is expected to hold only the read id a2.
        assertEquals(setOf("a2"), NewsIdStore.getIdList(app, IdType.Announcement))
        // Only the announcement target was touched, so the campaign list stays empty.
        assertTrue(NewsIdStore.getIdList(app, IdType.Campaign).isEmpty())
    }

    @Test
    fun aiBeaconPushStoresTheFlagAndListensToTheSdk() {
        // The flag arrives as the string "1" or "0" and is stored as a boolean.
        assertTrue(call("AIBeaconPush", """{"aibeaconPush":"1"}""").getBoolean("result"))
        assertTrue(Preferences.isAibeaconPush(app))
        call("AIBeaconPush", """{"aibeaconPush":"0"}""")
        assertFalse(Preferences.isAibeaconPush(app))
    }

    @Test
    fun isAvailableNetworkFollowsTheConnection() {
        assertTrue(call("isAvailableNetwork").getBoolean("isAvailable"))
        // With no active network the reply turns false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(call("isAvailableNetwork").getBoolean("isAvailable"))
    }

    @Test
    fun zenneTiaViewLoadsTheUrlDartSets() {
        // The Flutter engine is taken from the cache under the application's engine id, where the
        // application is expected to have put it.
        val engine = FlutterEngineCache.getInstance().get(QuarotiaFlutterApplication.ENGINE_ID_KEY)
        // A view created with id 5 gets its own channel, named from the view type plus "_5".
        val view = engine.platformViewRegistry.createView(app, "plugins.quarotia.views/zennetia", 5, null)!!
        // The third argument sends the call on that per-view channel instead of the main one.
        val reply = dart.call("setUrl", "https://zennetia.test/page", "plugins.quarotia.views/zennetia_5")
        assertTrue(reply.done && !reply.notImplemented)
        assertEquals("https://zennetia.test/page", shadowOf(view.view as WebView).lastLoadedUrl)
        // The WebView refuses mixed content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, (view.view as WebView).settings.mixedContentMode)
        // Any method other than setUrl on the view channel is notImplemented.
        assertTrue(dart.call("other", null, "plugins.quarotia.views/zennetia_5").notImplemented)
        // Once Dart disposes of the view, its channel no longer reaches the destroyed WebView.
        view.dispose()
        // After dispose the same call is notImplemented, so nothing reaches the destroyed WebView.
        assertTrue(dart.call("setUrl", "https://zennetia.test/later", "plugins.quarotia.views/zennetia_5").notImplemented)
    }

    @Test
    fun deepLinksReachDartOnceTheAppIsReady() {
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("quarotia://open?item=42"))
        val early = Robolectric.buildActivity(DeeplinkReceiverActivity::class.java, link).setup().get()
        val started = shadowOf(early).nextStartedActivity
        // The query string item=42 travels as the deeplink_params extra.
        assertEquals("item=42", started.getStringExtra("deeplink_params"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        // MainActivity started from that intent keeps the params for Dart to fetch later.
        assertEquals("item=42", activity.getDeeplinkParams())

        // Once the app is ready, a new link goes straight to Dart.
        app.mainReady = true
        Robolectric.buildActivity(DeeplinkReceiverActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse("quarotia://open?item=43"))).setup()
        idle()
        val call = dart.received.last()
        assertEquals("handleDeepLink", call.method)
        // Dart receives handleDeepLink with the query item=43 under params.
        assertEquals("item=43", (call.arguments as Map<*, *>)["params"])
    }

}
