/*
 * Runs the beacon SDK end to end under Robolectric against BeaconApiServer, whose URL is put into
 * the aibeacon_api_base_url metadata. The set-up resets SDK singletons that outlive a test, and
 * stop clears the contact and location tables on the database thread. startSdk hands an FCM token
 * to the messaging service, starts the SDK as the application does and waits for the device
 * registration. The tests then drive scans, uploads, permissions, location fixes, pushes and
 * Bluetooth state changes through the SDK's own receivers and services. await polls both loopers,
 * since work is posted to the main thread and to the database handler thread.
 */
package jp.co.bradavio.AIBeaconSDK

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONObject
import app.storage.Preferences
import jp.co.quarotia.QuarotiaFlutterApplication
import stubs.BeaconApiServer

@RunWith(RobolectricTestRunner::class)
class BeaconSdkTest {
    private val app = RuntimeEnvironment.getApplication() as QuarotiaFlutterApplication
    private val server = BeaconApiServer()

    @Before
    fun pointTheSdkAtTheStubServer() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
            .putString("aibeacon_api_base_url", server.baseUrl)
        // The server reports this UUID, and advert puts the same bytes into each scan record, so
        // scanned beacons match the service.
        server.serviceUuid = SERVICE_UUID
        // A fixed ANDROID_ID gives the same value to any code that reads the device id, in every
        // run.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // Each test is a fresh process: the SDK's statics hold this test's application, not the previous one.
        AIBeaconApplication.applicationContext = app
        AIBeaconManager.sharedInstance().context = null
        AIBeaconManager.sharedInstance().setListener(null)
        AIBeaconActivityLifecycleCallbacks.sharedInstance().apply {
            // running is private, so it is reset by reflection. Together with appStatus, this lets
            // a test see the change that an activity's start makes.
            AIBeaconActivityLifecycleCallbacks::class.java.getDeclaredField("running").apply { isAccessible = true }.set(this, 0)
            appStatus = AIBeaconApplication.AppStatus.BACKGROUND
        }
    }

    @After
    fun stop() {
        server.close()
        FirebaseApp.getApps(app).forEach { it.delete() }
        // The table work runs inside perform, and idling the handler thread's looper makes it
        // finish before the next test.
        AIDatabaseManager.perform { AIDatabaseManager.deleteContactInfo(0, 0); AIDatabaseManager.deleteLocationInfo(0, 0) }
        shadowOf(AIDatabaseManager.sharedInstance().handlerThread.looper).idle()
    }

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main and database loopers on each pass so
     * posted work can run. On timeout it fails with the given label.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(AIDatabaseManager.sharedInstance().handlerThread.looper).idle()
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Starts the SDK as the app's creation does, with the token FCM handed to the SDK's service; the app is its listener. */
    private fun startSdk(): String {
        // The token reaches the SDK through the service's onNewToken before initAiBeacon, so
        // registration sends it; a test later finds it as the third registration field.
        Robolectric.buildService(AIFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        QuarotiaFlutterApplication.initAiBeacon(app)
        await("registration") { server.registrations.isNotEmpty() }
        // single fails unless exactly one device registered; its key is the device id the tests
        // use.
        return server.registrations.keys.single()
    }

    private fun advert(major: Int, minor: Int): ByteArray {
        // The UUID's 16 bytes go in as written, after the fixed leading bytes. Major and minor
        // follow as two bytes each, high byte first.
        val uuid = SERVICE_UUID.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return byteArrayOf(2, 1, 6, 26, 0xff.toByte(), 0x4c, 0, 2, 0x15) + uuid +
            byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
    }

    private fun scanned(major: Int, minor: Int, rssi: Int = -60) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        // parseFromBytes turns the bytes into a record. The result reaches AIBeaconReceiver in a
        // BLE_RECEIVED intent, under the list extra that PendingIntent scans deliver results with.
        val result = ScanResult(device, ScanRecord.parseFromBytes(advert(major, minor)), rssi, 0L)
        AIBeaconReceiver().onReceive(app, Intent("jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED")
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
    }

    private fun scanner() = app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner

    private fun runStartedService() {
        // startAiBeaconMonitoring only asks for the service; creating it and running startCommand
        // is what brings the scan count to one.
        val started = shadowOf(app).nextStartedService
        Robolectric.buildService(AIBeaconService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun theAppStartsTheSdkWithItsMetaDataUnlessDisabled() {
        // Set up as the app was created: its activities tell the SDK that the app is in front.
        Robolectric.buildActivity(Activity::class.java).setup()
        // The activity started by setup has changed the background status that the set-up reset.
        assertNotEquals(AIBeaconApplication.AppStatus.BACKGROUND, AIBeaconApplication.getAppStatus())

        val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.putString("disable_aibeacon", "1")
        // With appId cleared first, a null after initAiBeacon shows that disable_aibeacon set to 1
        // skipped the start.
        AIBeaconManager.sharedInstance().appId = null
        jp.co.quarotia.QuarotiaFlutterApplication.initAiBeacon(app)
        assertEquals(null, AIBeaconManager.sharedInstance().appId)

        metaData.putString("disable_aibeacon", "0")
        jp.co.quarotia.QuarotiaFlutterApplication.initAiBeacon(app)
        assertEquals("AIBEACON_APP_ID", AIBeaconManager.sharedInstance().appId)
        assertEquals("AIBEACON_API_KEY", AIBeaconManager.sharedInstance().apiKey)
        assertTrue(AIBeaconManager.sharedInstance().isPushNotificationEnabled)
        assertTrue(AIBeaconManager.isInitialized())
    }

    @Test
    fun startRegistersTheDeviceFetchesTheServiceUuidAndSendsCustomParameters() {
        val device = startSdk()
        assertEquals("fcm-token-1", server.registrations[device]!![2])
        assertEquals(device, AIUtils.getSharedPreference(app).getString("AndroidUUID", null))
        // The service UUID arrives after registration on its own schedule, so it is awaited
        // separately.
        await("service uuid") { AIUtils.getSharedPreference(app).getString(AIDefines.kAIStoreKeyAiBeaconServiceUuid, null) == SERVICE_UUID }

        AIBeaconManager.sharedInstance().setCustomParameter("customer_id", "C-100")
        // setCustomParameter alone sends the parameter to the server, keyed by device.
        await("custom parameters") { server.customParameters[device]?.optString("customer_id") == "C-100" }
    }

    @Test
    fun scannedBeaconsEnterRangeAreInquiredStoredUploadedAndExit() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val device = startSdk()
        await("service uuid") { AIUtils.getSharedPreference(app).contains(AIDefines.kAIStoreKeyAiBeaconServiceUuid) }
        AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
        runStartedService()
        assertEquals(1, shadowOf(scanner()).activeScans.size)

        // The app asks for the inquiry only while Dart has set the AIBeaconPush flag.
        scanned(1, 7)
        Preferences.setAibeaconPush(app, true)
        // Five scans of 2-9 give one inquiry carrying the unit id and the device. All six scans,
        // 1-7 included, are stored as contact rows.
        repeat(5) { scanned(2, 9) }
        await("inquiry") { server.inquiries.isNotEmpty() }
        assertEquals(listOf("2-9", device), server.inquiries.single().take(2))
        await("stored contacts") { AIDatabaseManager.getContactInfo(0, 100).size == 6 }

        // Calling the timer task directly starts the upload without waiting for its timer. Rows
        // are grouped by unit id, and they are deleted once sent.
        AIContactInfoManager.sharedInstance().serverTransmissionTimerTask()
        await("upload") { server.contactUploads.isNotEmpty() }
        assertEquals(1, server.contactUploads.single().getJSONArray("1-7").length())
        assertEquals(5, server.contactUploads.single().getJSONArray("2-9").length())
        await("rows deleted") { AIDatabaseManager.getContactInfo(0, 100).isEmpty() }
    }

    @Test
    fun contactsAreKeptWhenTheServerCannotBeReached() {
        startSdk()
        // Closing the server first makes the upload fail.
        server.close()
        AIContactInfoManager.collectContactInfo(AIContactInfo.make(mapOf<String, Any>("unitId" to "3-3", "rssi" to -70)))
        AIContactInfoManager.sharedInstance().serverTransmissionTimerTask()
        // isSendingToServer turning false marks the end of the failed attempt, so the table is
        // checked only after that.
        await("upload attempt done") { !AIContactInfoManager.sharedInstance().isSendingToServer() }
        assertTrue(server.contactUploads.isEmpty())
        assertEquals(1, AIDatabaseManager.getContactInfo(0, 100).size)
        // Read without a limit: every stored row.
        assertEquals("3-3", AIDatabaseManager.getContactInfo().single().unitId())
    }

    @Test
    fun permissionsAreAskedThroughTheCurrentActivityAndDeclinedOnesAreNotGranted() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        // Resuming the activity makes it the SDK's current activity, and destroying it clears that
        // again.
        assertEquals(activity, AIBeaconApplication.getCurrentActivity())
        // The user turned each one down before, so the system wants a rationale: nothing is asked again, and nothing is granted.
        AIBeaconPermissions.get(0).forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        assertFalse(AIBeaconPermissions.requestPermission(activity, 0))
        assertNull(shadowOf(activity).lastRequestedPermission)

        controller.pause().stop().destroy()
        assertNull(AIBeaconApplication.getCurrentActivity())
    }

    @Test
    fun locationFixesArePostedWhileTheServiceAllowsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        server.locationCollection = true
        startSdk()
        AILocationManager.sharedInstance().restartCollectingLocationInformation()
        // Simulating the fix on each pass keeps feeding it until an upload appears, however late
        // the location request is registered.
        val fix = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 35.68; longitude = 139.76; time = 1_700_000_000_000 }
        await("location updates") {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            server.locationUploads.isNotEmpty()
        }
        val posted = server.locationUploads.first().getJSONArray("location").getJSONObject(0)
        assertEquals(35.68, posted.getDouble("lat"), 1e-9)
        // Latitude and time reach the server unchanged, and the uploaded fixes are then deleted
        // locally.
        assertEquals(1_700_000_000_000, posted.getLong("time"))
        await("fixes deleted") { AIDatabaseManager.getLocationInfo(0, 100).isEmpty() }
    }

    @Test
    fun beaconPushesShowInBackgroundAndFetchTheirDetailInForeground() {
        startSdk()
        Preferences.setAibeaconPush(app, true)
        val messaging = Robolectric.buildService(AIFirebaseMessagingService::class.java).create().get()
        // What the manifest's FirebaseInitProvider does on a device: the default app from the resources.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app)
        // The push's from is set to the sender id the helper reports.
        val sender = AIFCMHelper.getSenderId()
        assertNotNull(sender)
        val push = android.os.Bundle().apply { putString("from", sender); putString("message", "Sale today"); putString("placeId", "12"); putString("num", "3") }
        messaging.onMessageReceived(RemoteMessage(push))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With no activity in front, the push is shown at once as a notification carrying its
        // message.
        assertEquals("Sale today", notifications.allNotifications.single().extras.getString("android.text"))

        server.pushDetails["12,3"] = JSONObject().put("title", "本日のお知らせ").put("message", "セール開催中").put("url", "https://shop.test/sale")
        // Starting an activity brings the app to the front, so the same push now starts
        // AINotificationService with ACTION_SHOW_DETAIL.
        Robolectric.buildActivity(Activity::class.java).setup()
        messaging.onMessageReceived(RemoteMessage(push))
        val detail = shadowOf(app).nextStartedService
        assertEquals(AINotificationService.ACTION_SHOW_DETAIL, detail.action)
        // onHandleIntent is called directly. The detail for placeId 12 and num 3 is looked up
        // under the key 12,3, and it replaces the notification's text and title.
        Robolectric.buildIntentService(AINotificationService::class.java, detail).create().get().onHandleIntent(detail)
        await("detail shown") { notifications.allNotifications.single().extras.getString("android.text") == "セール開催中" }
        // Showing the detail clears the app's AIBeaconPush flag.
        assertFalse(Preferences.isAibeaconPush(app))
        assertEquals("本日のお知らせ", notifications.allNotifications.single().extras.getString("android.title"))
    }

    @Test
    fun jobServiceRestartsMonitoringInTheForegroundAndBluetoothStateStopsAndRestartsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        startSdk()
        // onStartJob returns false and starts AIBeaconService, which runs in the foreground on its
        // own channel and starts one scan.
        assertFalse(Robolectric.buildService(AIBeaconJobService::class.java).create().get().onStartJob(null))
        val service = Robolectric.buildService(AIBeaconService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        assertEquals("aibeacon_foreground_service", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(1, shadowOf(scanner()).activeScans.size)

        val receiver = AIBeaconReceiver()
        // TURNING_OFF stops the scan, and STATE_ON starts one again.
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        assertTrue(shadowOf(scanner()).activeScans.isEmpty())
        receiver.onReceive(app, Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        assertEquals(1, shadowOf(scanner()).activeScans.size)
    }

    private companion object {
        const val SERVICE_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
    }
}
