// The app's start (README): the app hosted by Robolectric from its manifest, the stub servers on
// loopback, and typed lines on standard input that play the Dart side and the device. It stands in
// for a device running the app; it is not a test (surefire does not run it).
package stubs

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import jp.co.bradavio.AIBeaconSDK.AIBeaconReceiver
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import jp.co.quarotia.push.NothingTodoAppMessagingService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    private val activities = mutableMapOf<Class<*>, ActivityController<out Activity>>()

    @Test
    fun run() {
        val beacon = BeaconApiServer()
        val auth = PpsdkAppAuthServer()
        val logs = PpsdkLogServer()
        val data = PpsdkDataServer(Files.createTempDirectory("ppsdk-data").toFile())
        val supcolo = SupcoloServer()
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData.apply {
            putString("aibeacon_api_base_url", beacon.baseUrl)
            putString("ppsdk_app_auth_url", auth.url)
            putString("ppsdk_log_send_url", logs.url)
            putString("ppsdk_s3_base_url", data.baseUrl)
            putString("ppsdk_disclosure_url", data.baseUrl + "disclosure/user_information.html")
            putString("supcolo_api_url", supcolo.url)
        }
        // Settings of a build (-Dstart.meta=key=value,...), e.g. enable_gp=1.
        System.getProperty("start.meta")?.split(",")?.filter { it.contains("=") }?.forEach {
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
                .putString(it.substringBefore("="), it.substringAfter("="))
        }
        // What androidx.startup does at a device's app start.
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        val dart = DartSide { call -> println("dart <- ${call.method} ${call.arguments}") }
        activities[MainActivity::class.java] = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        println("started: ${app.javaClass.name}, ${MainActivity::class.java.name}; data host folder ${data.root}")

        for (line in generateSequence { readLine() }) {
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            try {
                when (words[0]) {
                    "call" -> println("reply: " + dart.await(dart.call(words[1], words.getOrNull(2))))
                    "push" -> sendPush(JSONObject(line.trim().removePrefix("push").trim()))
                    "growthpush" -> push.DefaultPushReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.RECEIVE")
                        .putExtras(bundleOf(JSONObject(line.trim().removePrefix("growthpush").trim()))))
                    "fcm" -> Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().get()
                        .onMessageReceived(RemoteMessage(bundleOf(JSONObject(line.trim().removePrefix("fcm").trim()))))
                    "broadcast" -> app.sendBroadcast(Intent(words[1]).apply { words.getOrNull(2)?.let { putExtras(bundleOf(JSONObject(it))) } })
                    "location" -> shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                        Location(LocationManager.GPS_PROVIDER).apply {
                            latitude = words[1].toDouble(); longitude = words[2].toDouble(); time = System.currentTimeMillis()
                        })
                    "beacon" -> scanned(line.trim().split(Regex("\\s+")))
                    "notifications" -> notifications().forEachIndexed { i, n ->
                        println("$i: [${n.channelId}] ${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}")
                    }
                    "tap" -> notifications()[words[1].toInt()].contentIntent.send()
                    "quit" -> break
                    "" -> {}
                    else -> println("? $line")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            idle()
            runStartedActivities()
            idle()
        }
        listOf(beacon, auth, logs, data, supcolo).forEach { it.close() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun bundleOf(json: JSONObject) = Bundle().apply { json.keys().forEach { putString(it, json.get(it).toString()) } }

    /** A c2dm push, as an ordered broadcast that the manifest's receiver takes. */
    private fun sendPush(extras: JSONObject) {
        app.sendOrderedBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtras(bundleOf(extras)), null)
    }

    /** A BLE scan result of an iBeacon, to the beacon SDK's receiver: beacon UUID MAJOR MINOR RSSI. */
    private fun scanned(words: List<String>) {
        val uuid = words[1].replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val major = words[2].toInt()
        val minor = words[3].toInt()
        val record = byteArrayOf(2, 1, 6, 26, 0xff.toByte(), 0x4c, 0, 2, 0x15) + uuid +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val result = ScanResult(device, ScanRecord.parseFromBytes(record), words[4].toInt(), 0L)
        AIBeaconReceiver().onReceive(app, Intent("jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED")
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
    }

    /** Activities the app started: a new one is created; one already running gets the intent. */
    private fun runStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            val name = intent.component?.className
            if (name == null || !name.startsWith("jp.co.")) {
                println("opened: ${intent.action} ${intent.dataString ?: ""}")
                continue
            }
            val activityClass = Class.forName(name).asSubclass(Activity::class.java)
            val running = activities[activityClass]
            if (running != null && !running.get().isFinishing && !running.get().isDestroyed) {
                running.newIntent(intent)
            } else {
                activities[activityClass] = Robolectric.buildActivity(activityClass, intent).setup()
            }
            println("activity: $name")
            idle()
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
