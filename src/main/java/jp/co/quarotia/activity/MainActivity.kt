package jp.co.quarotia.activity

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import app.bridge.OpenLocationPermissionLogic
import app.nativebridge.FlutterChannelBridge
import app.push.GrowthPushReceiver
import app.nativebridge.GeoLocationTracker
import app.network.AppTracker
import app.network.ReproTracker
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import app.storage.Preferences
import com.google.firebase.messaging.FirebaseMessaging
import com.growthbeat.GrowthbeatCore
import com.growthpush.GrowthPush
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIBeaconPermissions
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.push.PushReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import urlscheme.UrlSchemeProvider

/**
 * The Flutter UI's activity, on the engine the application caches. It keeps what the Dart side
 * asks for at start (the push or deep link that opened the app), passes later pushes and links on,
 * and routes permission and activity results.
 */
class MainActivity : FlutterActivity() {
    companion object {
        const val tag = "MainActivity"
        private const val PUSH_PERMISSION_REQUEST_CODE = 7002

        /** The reply of openLocPermissionView, waiting for the user's answer. */
        var pendingResult: MethodChannel.Result? = null
    }

    enum class InitState { notInit, initComplete, initError }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    @Volatile
    private var initState = InitState.notInit
    private var serverPushMessage: JSONObject? = null
    private var serverPushInfo: JSONObject? = null
    private var deeplinkParams: String? = null

    private val quarotiaApplication get() = application as QuarotiaFlutterApplication

    override fun getCachedEngineId(): String = QuarotiaFlutterApplication.ENGINE_ID_KEY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        quarotiaApplication.mainActivity = this
        takeLaunchExtras(intent)
        // A tap while the app was away: DummyNotificationReceiverActivity passes the push on here.
        intent.extras?.let { if (it.containsKey(BaseServerPushHandler.RECEIVED_PUSH_DATA_KEY)) handleNotificationExtras(it) }
        val senderId = QuarotiaFlutterApplication.getMetaValue(this, PushReceiver.PROJECT_NUMBER_KEY)
        if (AppTracker.isGpEnabled()) {
            GrowthPush.getInstance().initialize(applicationContext,
                QuarotiaFlutterApplication.getMetaValue(this, PushReceiver.APP_ID_KEY),
                QuarotiaFlutterApplication.getMetaValue(this, PushReceiver.CRED_ID_KEY))
            GrowthPush.getInstance().setReceiveHandler(GrowthPushReceiver())
        }
        scope.launch { initGrowthPush(senderId) }
    }

    private fun initGrowthPush(clientId: String) {
        try {

            if (AppTracker.isGpEnabled()) {
                GrowthPush.getInstance().requestRegistrationId(clientId)
                GrowthbeatCore.getInstance().waitClient().let {
                    Log.d(tag, "@@@ growth-beat:clientId is ${it.id}")
                }
            } else {
                Log.d(tag, "@@@ gp is disabled!")
            }

            // The state becomes initComplete whether gp is enabled or not.
            initState = InitState.initComplete
            Log.d(tag, "@@@ start growth push completed")

        } catch (t: Throwable) {
            Log.e(tag, "error occured", t)
            initState = InitState.initError

            reportError(t)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeLaunchExtras(intent)
    }

    override fun onDestroy() {
        scope.cancel()
        if (quarotiaApplication.mainActivity === this) {
            quarotiaApplication.mainActivity = null
        }
        super.onDestroy()
    }

    /** A deep link that started or reached the activity. (A tapped push reaching a running activity came through handleNotificationExtras already.) */
    private fun takeLaunchExtras(intent: Intent) {
        intent.getStringExtra(UrlSchemeProvider.DEEPLINK_PARAMS_KEY)?.let { onDeepLink(it) }
    }

    fun getInitState(): InitState = initState

    /** The push tapped while the app was away, once: confirmHasProcForReturnBG takes it. */
    fun getServerPushInfo(): JSONObject? = serverPushInfo.also { serverPushInfo = null }

    fun getServerPushMessage(): JSONObject? = serverPushMessage

    fun getDeeplinkParams(): String? = deeplinkParams

    /** A tapped push notification: to the Dart side now when it is ready, else kept for its start. */
    fun handleNotificationExtras(extras: Bundle) {
        val data = extras.getString(BaseServerPushHandler.RECEIVED_PUSH_DATA_KEY) ?: return
        val push = JSONObject(data)
        val type = MessageType.fromTypeName(push.optString(BaseServerPushHandler.NOTIFICATION_TYPE_KEY)) ?: return
        serverPushInfo = push
        if (quarotiaApplication.mainReady) {
            onServerPush(type, push.optString(BaseServerPushHandler.NOTIFICATION_MESSAGE_KEY),
                push.optJSONObject(BaseServerPushHandler.NOTIFICATION_PARAMS_KEY) ?: JSONObject())
        } else {
            serverPushMessage = push
        }
    }

    /** A push received with the app in front: straight to the Dart side. */
    fun onServerPush(type: MessageType, message: String, params: JSONObject) {
        scope.launch {
            val map = mutableMapOf<String, Any>()
            map["pushType"] = type.typeName
            map["message"] = message
            // The JSON goes over as text: {"id":1} arrives as the string "{"id":1}", not as a nested
            // map.
            map["params"] = "$params"
            FlutterChannelBridge.getInstance(this@MainActivity).channel?.run {
                invokeMethod("handleServerPush", map)
            }
        }
    }

    /** A deep link: to the Dart side now when it is ready, else kept for its start. */
    fun onDeepLink(params: String) {
        if (quarotiaApplication.mainReady) {
            scope.launch { sendDeepLink(params) }
        } else {
            deeplinkParams = params
        }
    }

    private fun sendDeepLink(params: String?) {
        Log.d(tag, "@@@ deeplink debug kotlin 6")
        // params may be null, and the map still holds the "params" key with a null value.
        val map = mutableMapOf<String, Any?>().apply {
            put("params", params)
        }
        Log.d(tag, "@@@ deeplink debug kotlin 7 [${params}]")
        // When the bridge has no channel yet, nothing is sent and the deep link is dropped
        // quietly.
        FlutterChannelBridge.getInstance(this).channel?.run {
            invokeMethod("handleDeepLink", map)
        }

        Log.d(tag, "@@@ deeplink debug kotlin 8 [${FlutterChannelBridge}]:[${this}]:[${FlutterChannelBridge.getInstance(this)}]")

    }

    fun startBeaconMonitoring() {
        scope.launch(Dispatchers.Main.immediate) {
            // Any Throwable from starting monitoring is logged and swallowed.
            try {
                AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
            } catch (t: Throwable) {
                Log.e(tag, "error occured,", t)
            }
        }
    }

    /** The channel pushes arrive on, and the permission to post them. */
    fun setupPush() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = QuarotiaFlutterApplication.getMetaValue(this, "com.google.firebase.messaging.default_notification_channel_id")
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), PUSH_PERMISSION_REQUEST_CODE)
        }
    }

    /** The FCM token, to the Dart side and the trackers. */
    fun setupMessaging() {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            FlutterChannelBridge.getInstance(this).sendDeviceToken(token)
            Preferences.setGcmRegistrationId(this, token)
            ReproTracker.sendPushToken(token)
        }
    }

    fun changeBrightness(isBrightnessUp: Boolean) {
        val attributes = window.attributes
        attributes.screenBrightness = if (isBrightnessUp) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = attributes
    }

    fun reportError(t: Throwable) {
        Log.e(tag, "error occured", t)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GeoLocationTracker.getPermissionRequestCode() && pendingResult != null) {
            scope.launch { applyLocationResult(grantResults, OpenLocationPermissionLogic()) }
            return
        }
        if (!AppTracker.isEvveTroDisabled()) {
            PPSDKManager.sharedManager(this).onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
        // The beacon SDK's request (code 0): monitoring starts once the user has allowed it.
        if (requestCode == 0 && AIBeaconPermissions.conclusion(requestCode, permissions, grantResults)) {
            startBeaconMonitoring()
        }
        scope.launch { restartLocation(grantResults) }
    }

    private suspend fun applyLocationResult(results: IntArray, permissionLogic: OpenLocationPermissionLogic) {
        // Tracking restarts only when some entry is 0. An empty array skips the restart.
        if (results.contains(0)) {
            Log.d(tag, "LocationManagerを再START")
            GeoLocationTracker.getInstance().startTracking()
            // The 500 ms pause lets the restarted tracker run before the result is applied.
            delay(500)
            Log.d(tag, "LocationManager再STARTwait end")
        }

        Log.d(tag, "設定結果をFlutterへ通知")
        
        permissionLogic.applyPermissionResult(results)

        // Cleared last, after the result has been applied.
        pendingResult = null
    }

    private fun restartLocation(results: IntArray) {
        // Same restart rule as applyLocationResult, but with no wait and no result passed on.
        if (results.contains(0)) {
            Log.d(tag, "LocationManagerを再START")
            GeoLocationTracker.getInstance().startTracking()

            Log.d(tag, "LocationManager再STARTwait end")
        }

    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GeoLocationTracker.getPermissionRequestCode()) {
            val granted = if (GeoLocationTracker.getInstance().hasFineLocationPermission()) 0 else -1
            scope.launch { restartLocation(intArrayOf(granted)) }
        }
    }
}
