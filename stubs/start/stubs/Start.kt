// The app's start (README): the app hosted by Robolectric from its manifest, the stub servers on
// loopback, and typed lines on standard input that play the Dart side, the user and the device. It
// stands in for a device running the app; it is not a test (surefire does not run it).
package stubs

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.app.job.JobScheduler
import android.app.job.JobService
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.background.systemjob.SystemJobService
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.RemoteMessage
import com.growthpush.GrowthPush
import io.flutter.embedding.engine.FlutterEngineCache
import io.repro.android.Repro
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
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppTask
import java.net.URI
import java.nio.file.Files
import java.time.Duration
import java.util.Properties
import java.util.function.Consumer

// The app is created after the stub servers are up, as a device's app starts with its servers reachable.
@LazyApplication(LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class Start {
    private lateinit var app: QuarotiaFlutterApplication
    /** The app's activities, the last one on top. */
    private val activities = mutableListOf<ActivityController<out Activity>>()
    /** Those the user has left (Home): stopped until they come back. */
    private val stopped = mutableSetOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<Class<*>, Service>()
    /** JobScheduler job id → when it last ran (or was first seen), on the device's clock. */
    private val jobRuns = mutableMapOf<Int, Long>()
    /** The system's permission dialog that the app opened and the activity that asked, until allow or deny. */
    private var asked: Pair<Activity, Intent>? = null
    /** Calls from Dart whose reply had not come when their line ended. */
    private val waiting = mutableListOf<DartSide.Reply>()
    private val shownDialogs = mutableSetOf<Dialog>()

    @Test
    fun run() {
        // The beacon SDK is set up as the app is created: its service listens where the build's manifest points it.
        val config = Properties().apply { Start::class.java.getResourceAsStream("/com/android/tools/test_config.properties")!!.use { load(it) } }
        val beacon = BeaconApiServer(URI(config.getProperty("aibeacon_api_base_url")).port)
        val auth = PpsdkAppAuthServer()
        val logs = PpsdkLogServer()
        val data = PpsdkDataServer(Files.createTempDirectory("ppsdk-data").toFile())
        val supcolo = SupcoloServer()
        beacon.heard = { println("beaconserver <- $it") }
        logs.heard = { println("logserver <- $it") }
        supcolo.heard = { println("supcolo <- $it") }
        Repro.heard = Consumer { println("repro <- $it") }
        FirebaseAnalytics.heard = Consumer { println("analytics <- $it") }
        GrowthPush.heard = Consumer { println("growthpush <- $it") }
        // The device's own id, as every device has one.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5a1e0c0ffee0d00d")
        // What a device has done when the Application's onCreate runs: the build's settings are in the app's package,
        // and the manifest's providers have run (Robolectric runs none).
        val beforeCreate = ApplicationLifecycleCallback { created, stage ->
            if (stage != ApplicationStage.PRE_ON_CREATE) return@ApplicationLifecycleCallback
            val metaData = shadowOf(created.packageManager).getInternalMutablePackageInfo(created.packageName).applicationInfo!!.metaData
            // Settings of a build (-Dstart.meta=key=value,...), e.g. enable_gp=1; the stub servers' addresses come after them.
            System.getProperty("start.meta")?.split(",")?.filter { it.contains("=") }?.forEach {
                metaData.putString(it.substringBefore("="), it.substringAfter("="))
            }
            metaData.apply {
                putString("ppsdk_app_auth_url", auth.url)
                putString("ppsdk_log_send_url", logs.url)
                putString("ppsdk_s3_base_url", data.baseUrl)
                putString("ppsdk_disclosure_url", data.baseUrl + "disclosure/user_information.html")
                putString("supcolo_api_url", supcolo.url)
            }
            // firebase-common's FirebaseInitProvider: the default FirebaseApp from the app's resources.
            FirebaseApp.initializeApp(created)
            // androidx.startup's WorkManager initializer; each work the app runs is printed.
            WorkManager.initialize(created, Configuration.Builder().setDefaultProcessName(created.packageName).setWorkerFactory(object : WorkerFactory() {
                override fun createWorker(context: Context, workerClassName: String, parameters: WorkerParameters): ListenableWorker? {
                    println("job: $workerClassName")
                    return null
                }
            }).build())
        }
        // The registry holds its callbacks weakly: this one is kept until the app is created.
        ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(beforeCreate)
        app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
        val dart = DartSide { call -> println("dart <- ${call.method} ${call.arguments}") }
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        device()
        println("started: ${app.javaClass.name}, ${MainActivity::class.java.name}; data host folder ${data.root}")

        for (line in generateSequence { readLine() }) {
            val words = line.trim().split(Regex("\\s+"), limit = 3)
            val rest = line.trim().substringAfter(" ", "").trim()
            try {
                when (words[0]) {
                    "call" -> reply(dart.await(dart.call(words[1], words.getOrNull(2))))
                    "callon" -> reply(dart.await(dart.call(words[2].substringBefore(" "), words[2].substringAfter(" ", "").ifEmpty { null }, words[1])))
                    "view" -> println("view: " + (FlutterEngineCache.getInstance().get(QuarotiaFlutterApplication.ENGINE_ID_KEY).platformViewRegistry
                        .createView(app, words[1], words[2].toInt(), null)?.view?.javaClass?.name ?: "no factory for ${words[1]}"))
                    "push" -> sendPush(JSONObject(rest))
                    "growthpush" -> push.DefaultPushReceiver().onReceive(app, Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(bundleOf(JSONObject(rest))))
                    "fcm" -> messaging().onMessageReceived(RemoteMessage(bundleOf(JSONObject(rest))))
                    "token" -> messaging().onNewToken(words[1])
                    "broadcast" -> app.sendBroadcast(Intent(words[1]).apply { words.getOrNull(2)?.let { putExtras(bundleOf(JSONObject(it))) } })
                    "location" -> listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
                        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(provider).apply {
                            latitude = words[1].toDouble(); longitude = words[2].toDouble(); time = System.currentTimeMillis()
                        })
                    }
                    "beacon" -> scanned(line.trim().split(Regex("\\s+")))
                    "notifications" -> notifications().forEachIndexed { i, n ->
                        println("$i: [${n.channelId}] ${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}")
                    }
                    "tap" -> notifications()[words[1].toInt()].contentIntent.send()
                    "open" -> launch(Intent(Intent.ACTION_VIEW, Uri.parse(words[1])))
                    "grant" -> shadowOf(app).grantPermissions(*permissions(rest))
                    "revoke" -> shadowOf(app).denyPermissions(*permissions(rest))
                    // The replies that wait for the user's answer come with it.
                    "allow", "deny" -> { answerPermissions(words[0] == "allow"); waiting.forEach { dart.await(it) } }
                    "press" -> press(words[1])
                    "background" -> behind()
                    "foreground" -> front()?.let { if (stopped.remove(it)) it.restart().resume() }
                    "close" -> {
                        live().forEach { if (stopped.remove(it)) it.destroy() else it.pause().stop().destroy() }
                        activities.clear()
                    }
                    "elapse" -> elapse(words[1].toLong())
                    "beaconserver" -> when (words[1]) {
                        "uuid" -> beacon.serviceUuid = words[2]
                        "location" -> beacon.locationCollection = words[2] == "on"
                        "detail" -> beacon.pushDetails[words[2].substringBefore(" ")] = JSONObject(words[2].substringAfter(" "))
                        else -> println("? $line")
                    }
                    "quit" -> break
                    "" -> {}
                    else -> println("? $line")
                }
            } catch (e: Exception) {
                println("error: $e")
            }
            device()
        }
        listOf(beacon, auth, logs, data, supcolo).forEach { it.close() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the device does after each line: runs what the app started and keeps its tasks and process state. */
    private fun device() {
        repeat(3) {
            idle()
            runStartedActivities()
            runStartedServices()
            // The app's requests to the servers on their own threads get their answers.
            Thread.sleep(100)
        }
        waiting.removeAll { reply -> reply.done.also { if (it) println("reply: $reply") } }
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shownDialogs.add(it) }?.let { dialog ->
            val buttons = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                .mapNotNull { which -> dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.text }
            println("dialog: " + listOfNotNull(shadowOf(dialog).title, shadowOf(dialog).message).joinToString(": ") + " $buttons")
        }
        val manager = shadowOf(app.getSystemService(ActivityManager::class.java))
        val top = front()
        // The app is in front while its top activity is resumed; its task is listed while it has one, in front or behind.
        val inFront = top != null && top !in stopped
        manager.setAppTasks(if (top == null) emptyList() else listOf(ShadowAppTask.newInstance()))
        manager.setTasks(if (top == null) emptyList() else listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(app, top!!.get().javaClass)
        }))
        manager.setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, android.os.Process.myPid(), arrayOf(app.packageName)).apply {
            importance = if (inFront) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
        }))
    }

    private fun live() = activities.filter { !it.get().isFinishing && !it.get().isDestroyed }

    private fun front() = live().lastOrNull()

    /** The app goes behind (Home, or another app comes up): its activities stop until they come back. */
    private fun behind() = live().filter { stopped.add(it) }.forEach { it.pause().stop() }

    /** Prints a call's reply, or keeps the call to print its reply when it comes. */
    private fun reply(reply: DartSide.Reply) {
        println("reply: $reply")
        if (!reply.done) waiting += reply
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun messaging() = Robolectric.buildService(NothingTodoAppMessagingService::class.java).create().get()

    private fun bundleOf(json: JSONObject) = Bundle().apply { json.keys().forEach { putString(it, json.get(it).toString()) } }

    private fun permissions(names: String) = names.split(Regex("\\s+")).map { if (it.contains(".")) it else "android.permission.$it" }.toTypedArray()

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

    /** The system's permission dialog: the user's answer to the front activity's pending request. */
    private fun answerPermissions(allow: Boolean) {
        val (activity, request) = asked ?: return println("no pending request")
        asked = null
        answerPermissionRequest(activity, request, allow)
    }

    /** Presses the button of the showing dialog whose text (or ok/cancel/other) is given. */
    private fun press(name: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } ?: return println("no dialog")
        val button = listOf(AlertDialog.BUTTON_POSITIVE to "ok", AlertDialog.BUTTON_NEGATIVE to "cancel", AlertDialog.BUTTON_NEUTRAL to "other")
            .map { (which, word) -> Triple(dialog.getButton(which), which, word) }
            .firstOrNull { (button, _, word) -> button != null && (word == name.lowercase() || button.text.toString().equals(name, true)) }
            ?: return println("no button $name")
        button.first.performClick()
    }

    /** Moves the device's clock on and runs the app's jobs that have come due. */
    private fun elapse(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        for (job in scheduler.allPendingJobs) {
            if (job.service.className == SystemJobService::class.java.name) continue
            val last = jobRuns.getOrPut(job.id) { SystemClock.elapsedRealtime() - seconds * 1000 }
            val due = if (job.isPeriodic) job.intervalMillis else job.minLatencyMillis
            if (SystemClock.elapsedRealtime() - last < due) continue
            jobRuns[job.id] = SystemClock.elapsedRealtime()
            if (!job.isPeriodic) scheduler.cancel(job.id)
            println("job: ${job.service.className}")
            val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(JobService::class.java)).create().get()
            service.onStartJob(null)
        }
    }

    /** An intent another app sends: the app's own activity that takes it runs; anything else is opened elsewhere. */
    private fun launch(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo
            ?.takeIf { it.packageName == app.packageName }?.name
        if (name == null) {
            println("opened: ${intent.action} ${intent.dataString ?: ""}")
            behind()
            return
        }
        val activityClass = Class.forName(name).asSubclass(Activity::class.java)
        val running = live().lastOrNull { it.get().javaClass == activityClass }
        if (running != null) {
            activities.remove(running)
            activities += running.newIntent(intent).also { if (stopped.remove(it)) it.restart().resume() }
        } else {
            activities += Robolectric.buildActivity(activityClass, intent).setup()
        }
        println("activity: $name")
    }

    /** Activities the app started: each runs as launch does; the system's permission dialog waits for allow or deny. */
    private fun runStartedActivities() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                println("asks: ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)?.joinToString(" ")} (allow or deny)")
                asked = front()!!.get() to intent
                continue
            }
            launch(intent)
            idle()
        }
    }

    /** Services the app started: each is created once and gets onStartCommand with the intent. */
    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val serviceClass = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val service = services.getOrPut(serviceClass) { Robolectric.buildService(serviceClass, intent).create().get() }
            println("service: ${serviceClass.name}")
            service.onStartCommand(intent, 0, services.size)
            idle()
        }
    }

    companion object {
        /** The system's permission dialog answers [request] (started for result by [activity]): the permissions granted or denied, then the activity's result dispatch. */
        fun answerPermissionRequest(activity: Activity, request: Intent, allow: Boolean) {
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            if (allow) shadowOf(activity.application).grantPermissions(*names) else shadowOf(activity.application).denyPermissions(*names)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
