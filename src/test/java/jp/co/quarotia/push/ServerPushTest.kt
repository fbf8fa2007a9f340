/*
 * Tests how server pushes flow through the app by sending them as the platform would. push() sends
 * a message broadcast and drains the main looper, and the tests then read posted notifications or
 * the calls recorded on DartSide. Background pushes become notifications whose tap intent carries
 * the push JSON, which postedPush() reads back. inForeground() makes the app look foreground, so
 * pushes go to Dart instead. The last two tests call the messaging service directly for tokens,
 * beacon messages and the notice SDK's messages.
 */
package jp.co.quarotia.push

import android.Manifest
import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.push.base.BaseServerPushHandler
import app.storage.Preferences
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import io.repro.android.Repro
import jp.co.evvetro.ppsdk.SdkTestSupport
import jp.co.evvetro.ppsdk.notice.PPNoticeManager
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppTask
import stubs.DartSide

@RunWith(RobolectricTestRunner::class)
class ServerPushTest {
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    private val dart = DartSide()
    /**
     * Re-read on each access, so every check sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg extras: Pair<String, String>) {
        // Builds the broadcast that carries a cloud message to the app, limited to this package.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        // A default sender is put first, and an extra with the key "from" given to push() replaces
        // it.
        intent.putExtra("from", "000000000000")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // The broadcast is ordered, and idling the main looper lets the receivers finish before
        // the test checks.
        app.sendOrderedBroadcast(intent, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun inForeground(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val activityManager = shadowOf(app.getSystemService(ActivityManager::class.java))
        // One app task and a process marked foreground make the app report that it is in front.
        activityManager.setAppTasks(listOf(ShadowAppTask.newInstance()))
        activityManager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName))
            .also { it.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun postedPush(): JSONObject {
        // single() fails unless exactly one notification is posted. Its tap intent is read back
        // from the PendingIntent.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        return JSONObject(tap.getStringExtra(BaseServerPushHandler.RECEIVED_PUSH_DATA_KEY)!!)
    }

    @Test
    fun pushesFromOtherSendersAreDropped() {
        // Sender 999 matches no configured sender, so nothing is posted.
        push("from" to "999", "message" to "hello", "web" to "https://x.test")
        assertTrue(notifications.isEmpty())

        // A sender set for the user's locale is the one expected.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("google_project_no_en", "999")
        // With the locale "en", the sender is looked up under google_project_no_en, which now
        // holds 999.
        Preferences.setLocal(app, "en")
        push("from" to "999", "message" to "hello", "web" to "https://x.test")
        // A web link with a message is posted as CampaignAndNews.
        assertEquals("CampaignAndNews", postedPush().getString(BaseServerPushHandler.NOTIFICATION_TYPE_KEY))
    }

    @Test
    fun eachHandlerClaimsItsPushAndNotifiesInTheBackground() {
        // Each case pairs the expected push type with the extras that should produce it.
        val cases = listOf(
            "DeepLink" to arrayOf("rpr_title" to "T", "rpr_body" to "Deep", "rpr_url" to "app://a"),
            "Reservation" to arrayOf("ticket_type" to "MOBILE", "message" to "Ticket"),
            "CampaignAndNews" to arrayOf("web" to "https://x.test", "message" to "News"),
            "Questionnaire" to arrayOf("native" to "Questionnaire", "Questionnaire" to """{"title":"Q","url":"https://q.test"}""", "message" to "Survey"),
            "MaidoInformation" to arrayOf("maido" to "m1", "message" to "Maido"))
        for ((type, extras) in cases) {
            push(*extras)
            assertEquals(type, postedPush().getString(BaseServerPushHandler.NOTIFICATION_TYPE_KEY))
            // single() after every push shows that each new notification takes the place of the
            // last one. All of them use the default channel.
            assertEquals("fcm_default_channel", notifications.single().channelId)
        }
        // The notification left at the end is the last case's, with text Maido.
        assertEquals("Maido", notifications.single().extras.getCharSequence("android.text").toString())
    }

    @Test
    fun inTheForegroundThePushGoesToDartAndAPlainMessageStillArrives() {
        // Makes the app look foreground before the push arrives.
        inForeground()
        push("ticket_type" to "RESERVATION", "message" to "Your table")
        // In the foreground the push reaches Dart as handleServerPush, with its type and its raw
        // extras as a JSON string under params.
        val call = dart.received.single { it.method == "handleServerPush" }
        assertEquals("Reservation", (call.arguments as Map<*, *>)["pushType"])
        assertEquals("RESERVATION", JSONObject((call.arguments as Map<*, *>)["params"] as String).getString("ticket_type"))

        push("message" to "Just saying")
        // A push with only a message still reaches Dart, as MessageOnly.
        assertEquals("MessageOnly", (dart.received.last().arguments as Map<*, *>)["pushType"])
        // No notification is posted while the app is in front.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun aReproPushIsHandledOnce() {
        push("rpr_title" to "T", "rpr_body" to "Once", "rpr_url" to "app://a", "repro" to """{"id":"r-1"}""")
        // Cancelling between pushes means any notification from the second push would show.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        push("rpr_title" to "T", "rpr_body" to "Once", "rpr_url" to "app://a", "repro" to """{"id":"r-1"}""")
        // The repeated push with the same repro id posts nothing.
        assertTrue(notifications.isEmpty())
        // Repro itself still received the push.
        assertTrue(Repro.receivedPushes.any { it["rpr_body"] == "Once" })
    }

    @Test
    fun aPushWithSoundShowsOnItsOwnChannel() {
        // VIBRATE is granted before a push with sound is posted.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        push("web" to "https://x.test", "message" to "Loud", "sound" to "true")
        // A push with sound uses the channel cid, which is created for it.
        assertEquals("cid", notifications.single().channelId)
        assertTrue(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("cid") != null)
    }

    @Test
    fun theTapReachesDartOnceTheAppIsReady() {
        push("web" to "https://x.test", "message" to "Tap me")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Dart is only reached once the app is ready, so the flag is set before the tap.
        app.mainReady = true
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        // Replays the tap by starting the receiver activity with the notification's saved intent.
        Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java, tap).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val call = dart.received.single { it.method == "handleServerPush" }
        assertEquals("Tap me", (call.arguments as Map<*, *>)["message"])
        // Started without a push's extras, it still brings MainActivity up.
        val bare = Robolectric.buildActivity(DummyNotificationReceiverActivity::class.java).setup().get()
        // The receiver still starts MainActivity when it gets no extras.
        assertEquals(MainActivity::class.java.name, shadowOf(bare).nextStartedActivity.component!!.className)
    }

    @Test
    fun dummyDeepLinkModeRewritesThePushFromTheRawSample() {
        // "1" turns on the dummy mode, which rewrites the push.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("dummy_repro_push_mode", "1")
        push("REPRO_DUMMY_DEEPLINK" to "app://coupon")
        val pushed = postedPush()
        assertEquals("DeepLink", pushed.getString(BaseServerPushHandler.NOTIFICATION_TYPE_KEY))
        // The raw deep link becomes rpr_url in the params, and the type becomes DeepLink.
        assertEquals("app://coupon", pushed.getJSONObject(BaseServerPushHandler.NOTIFICATION_PARAMS_KEY).getString("rpr_url"))
        assertEquals("Sample deep link push", notifications.single().extras.getCharSequence("android.text").toString())
    }

    @Test
    fun theMessagingServiceHandsTokensAndMessagesOn() {
        val service = Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().get()
        // One new token reaches Dart as sendDeviceToken, the preferences, and Repro.
        service.onNewToken("fcm-token-3")
        assertEquals("sendDeviceToken", dart.received.last().method)
        assertEquals("fcm-token-3", (dart.received.last().arguments as Map<*, *>)["token"])
        assertEquals("fcm-token-3", Preferences.getGcmRegistrationId(app))
        assertEquals("fcm-token-3", Repro.pushRegistrationId)

        // What the manifest's FirebaseInitProvider does on a device: the default app, whose sender the beacon SDK claims.
        FirebaseApp.initializeApp(app)
        // try/finally removes the default FirebaseApp even if an assertion fails, so later tests
        // start without it.
        try {
            // The beacon SDK is set up after the default app exists, since it claims that app's
            // sender.
            QuarotiaFlutterApplication.initAiBeacon(app)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("from", "000000000000"); putString("message", "Beacon sale"); putString("placeId", "4"); putString("num", "1")
            }))
            // Repro receives the beacon message too.
            assertTrue(Repro.receivedPushes.any { it["message"] == "Beacon sale" })
            // With the app in front, the beacon SDK fetches the push's detail.
            val detail = shadowOf(app).nextStartedService
            assertEquals("jp.co.bradavio.AIBeaconSDK.AINotificationService.action.show_detail", detail.action)
            // The detail service gets the push's placeId 4.
            assertEquals("4", detail.getStringExtra("placeId"))
        } finally {
            // Deletes every FirebaseApp made in this test.
            FirebaseApp.getApps(app).forEach { it.delete() }
        }
    }

    @Test
    fun theMessagingServiceHandsTheNoticeSdksMessagesToIt() {
        // Behind the licence check: the settings an accepted authentication would hand over. No log upload here.
        SdkTestSupport.freshProcess(app, mapOf("ppsdk_log_send_url" to "http://127.0.0.1:9/v3/logs"))
        // The notice library's configuration names 4711 as the Firebase sender.
        SdkTestSupport.startBehindTheLicenceCheck(app, JSONObject("""{"libraries":["NOTICE"],"notice":{"firebase_sender_id":"4711"}}"""))
        val messaging = Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().get()
        // Notice notifications are told apart by the SDK's own channel id.
        fun notices() = notifications.filter { it.channelId == "jp.evvetro.ppsdk3.android.notice.ChannelId" }

        messaging.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "4711"); putString("notification_id", "31"); putString("notification_message", "SDK notice")
        }))
        // The notice is posted asynchronously, so the test polls until one appears.
        SdkTestSupport.await("the notice") { notices().isNotEmpty() }
        assertEquals("SDK notice", notices().single().extras.getCharSequence("android.text").toString())
        // Another sender's message is not the SDK's; one to the SDK's topic is.
        assertFalse(PPNoticeManager.onMessageReceived(app, RemoteMessage(Bundle().apply { putString("from", "999") })))
        // PPNoticeManager returns whether it claims a message: false for sender 999, true for the
        // topic /topics/4711_all.
        assertTrue(PPNoticeManager.onMessageReceived(app, RemoteMessage(Bundle().apply { putString("from", "/topics/4711_all") })))
    }
}
