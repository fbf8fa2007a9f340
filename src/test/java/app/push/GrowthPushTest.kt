/*
 * Exercises the app's push handling with GrowthPush switched on through the enable_gp metadata
 * flag. Pushes arrive as ordered broadcasts of the receive action. The shadow ActivityManager
 * lists the app's task with MainActivity on top, and the process importance decides whether the
 * app counts as foreground or background. In the background a push becomes a notification whose
 * tap opens the message URL. In the foreground it starts AlertCustomActivityQuarotia, whose OK
 * button records the launch and opens the URL. Ticket pushes and registration ids are checked
 * through the receivers directly.
 */
package app.push

import android.app.ActivityManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.growthbeat.GrowthbeatCore
import com.growthpush.GrowthPush
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import jp.co.valnonix.quarotia.push.AlertCustomActivityQuarotia
import jp.co.valnonix.quarotia.push.CustomGrowthPushNotificationIntent
import jp.co.valnonix.quarotia.push.QuarotiaBroadcastReceiver
import jp.co.valnonix.quarotia.push.QuarotiaNotificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tracking.Tracker

@RunWith(RobolectricTestRunner::class)
class GrowthPushTest {
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    /**
     * A getter, so each read returns the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun enableGrowthPush() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.putString("enable_gp", "1")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action).setPackage(app.packageName)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // Ordered delivery plus idling the main looper lets the receivers finish before the test
        // looks at notifications or started activities.
        app.sendOrderedBroadcast(intent, null)
        idle()
    }

    /** The app's task with MainActivity on top, listed in front and behind as on a device; the process importance tells which. */
    private fun taskListed(importance: Int) {
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        manager.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, MainActivity::class.java) }))
        // Only the importance differs between foreground and background; the task list is the same
        // in both.
        manager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf(app.packageName)).also { it.importance = importance }))
    }

    private fun inForeground() = taskListed(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)

    /** Behind (Home): the task stays, the process is no longer in the foreground. */
    private fun inBackground() = taskListed(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)

    @Test
    fun mainActivityStartsGrowthPushAndLearnsItsState() {
        // setup runs create through resume, and the extra idle lets posted start-up work finish
        // before GrowthPush's state is read.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals("GROWTHBEAT_APP_ID", GrowthPush.getInstance().applicationId)
        assertEquals("000000000000", GrowthPush.getInstance().senderId)
        assertTrue(GrowthPush.getInstance().receiveHandler is GrowthPushReceiver)
        assertTrue(GrowthbeatCore.getInstance().waitClient().id.isNotEmpty())
        assertEquals(MainActivity.InitState.initComplete, activity.getInitState())
    }

    @Test
    fun aGrowthPushIsNotifiedInTheBackgroundAndItsTapOpensTheUrl() {
        // The activity is created for its GrowthPush set-up, then destroyed before any push
        // arrives.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        inBackground()
        broadcast("com.google.android.c2dm.intent.RECEIVE", "from" to "000000000000", "message" to "Old coupon", "url" to "https://coupon.test/0")
        broadcast("com.google.android.c2dm.intent.RECEIVE", "from" to "000000000000", "message" to "Coupon inside", "url" to "https://coupon.test/1")
        // single fails unless both pushes ended up in one notification on this channel, and that
        // notification's text is the newer message.
        val notification = notifications.single { it.channelId == "fcm_default_channel" }
        assertEquals("Coupon inside", notification.extras.getCharSequence("android.text").toString())

        // The tap opens the latest message's link, though the first notification was never tapped.
        val tap = shadowOf(notification.contentIntent).savedIntent
        // Running the saved intent of the tap's PendingIntent creates the opener, which starts an
        // activity with the URL as its data.
        val opener = Robolectric.buildActivity(CustomGrowthPushNotificationIntent::class.java, tap).setup().get()
        assertEquals("https://coupon.test/1", shadowOf(opener).nextStartedActivity.dataString)
    }

    @Test
    fun inTheForegroundAGrowthPushAlertsAndItsOkOpensTheUrl() {
        // The app's receiver leaves the push on when no MainActivity is running.
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        inForeground()
        broadcast("com.google.android.c2dm.intent.RECEIVE", "from" to "000000000000", "message" to "Open me", "url" to "https://x.test/open")
        // In front, the push starts the alert activity from the application context.
        val alert = shadowOf(app).nextStartedActivity
        assertEquals(AlertCustomActivityQuarotia::class.java.name, alert.component!!.className)

        val activity = Robolectric.buildActivity(AlertCustomActivityQuarotia::class.java, alert).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Open me", shadowOf(dialog).message.toString())
        // The positive button records the launch event on Tracker and starts an activity for the
        // URL; idling lets both happen before the checks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Launch via push notification", Tracker.getInstance().events.last())
        assertEquals("https://x.test/open", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun ticketPushesGoToTheLegacyNotificationOrMessageScreen() {
        Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        inBackground()
        // Called directly with a ticket_type extra, the receiver in the background posts a
        // notification whose text is the message.
        GrowthPushReceiver().onReceive(app, Intent().putExtra("ticket_type", "MOBILE").putExtra("message", "Ticket ready"))
        assertEquals("Ticket ready", notifications.single { it.extras.getCharSequence("android.title") == "サンプル" }.extras.getCharSequence("android.text").toString())

        inForeground()
        // In front, a receive intent with neither ticket_type nor url goes through
        // QuarotiaBroadcastReceiver to the message screen, which shows the text in messageView.
        QuarotiaBroadcastReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000").putExtra("message", "At the desk"))
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(QuarotiaNotificationActivity::class.java.name, screen.component!!.className)
        val shown = Robolectric.buildActivity(QuarotiaNotificationActivity::class.java, screen).setup().get()
        assertEquals("At the desk", shown.messageView.text.toString())
    }

    @Test
    fun registrationsReachGrowthPushThroughTheCustomReceiver() {
        // A registration broadcast passes its registration_id on to GrowthPush.
        broadcast("com.google.android.c2dm.intent.REGISTRATION", "registration_id" to "gp-reg-1")
        assertEquals("gp-reg-1", GrowthPush.getInstance().registrationId)
    }
}
