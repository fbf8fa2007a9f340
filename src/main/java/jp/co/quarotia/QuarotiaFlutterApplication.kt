/*
 * Application class that, at startup, initializes the beacon SDK from manifest metadata, starts
 * the trackers and the Flutter channel bridge, and then initializes PPSDKManager. It also serves
 * as the beacon SDK's listener. Manifest values are read through getMetaValue, which prefers a
 * locale-suffixed key, and one metadata flag can turn off both beacon initialization and
 * monitoring. The companion holds the instance assigned in onCreate, so static helpers can reach
 * mainActivity; getApplication returns null before that. The listener allows beacon notifications
 * only while a stored preference flag is true, and it clears that flag and records the date
 * whenever a notification message is shown.
 */
package jp.co.quarotia

import android.content.Context
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

import io.flutter.app.FlutterApplication

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.ArrayList

import jp.co.bradavio.AIBeaconSDK.AIBeaconApplication
import jp.co.bradavio.AIBeaconSDK.AIBeaconListener
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.bradavio.AIBeaconSDK.AIBeaconManagerInitOption
import jp.co.bradavio.AIBeaconSDK.AIContactInfo
import jp.co.bradavio.AIBeaconSDK.AINotificationData
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.activity.MainActivity

import app.network.AppTracker
import app.nativebridge.FlutterChannelBridge
import app.nativebridge.GeoLocationTracker
import app.nativebridge.NewsIdStore
import app.storage.Preferences

import urlscheme.UrlSchemeProvider

class QuarotiaFlutterApplication : FlutterApplication(), AIBeaconListener {
    companion object {
        @JvmStatic
        val tag = "MockFlutterApplication"
        private var instance: QuarotiaFlutterApplication? = null
        fun getApplication(): QuarotiaFlutterApplication? {
            return instance
        }

        /**
         * Stays false when the beacon is disabled, because initAiBeacon returns before reaching
         * the try, and is reset to false when init throws.
         */
        var aiBeaconInitialized = false

        @JvmStatic
        fun getMetaValue(context: Context?, key: String): String {
            // A null context throws at the !! and lands in the catch, so the result is then this
            // initial empty string.
            var metaValue: String = ""
            try {
                val applicationInfo =
                    context!!.packageManager.getApplicationInfo(
                        context.packageName,
                        PackageManager.GET_META_DATA
                    )
                val local = Preferences.getLocal(context)
                // The locale lookup uses "<key>_<local>". For example, appIdKey with local "en"
                // reads "aibeacon_appid_en". A missing entry renders as the text "null", and then
                // the unsuffixed key is read.
                metaValue = if (local != null && local != "") {
                    "${applicationInfo.metaData[String.format("%s_%s", key, local)]}".trim()
                } else {
                    ""
                }
                if (metaValue == "null") metaValue = "${applicationInfo.metaData[key]}".trim()
                // Covers the case with no locale and the case of a suffixed entry that exists but
                // is blank. A missing unsuffixed key still leaves the text "null", so callers
                // compare against literal values such as "1".
                if (metaValue == "") metaValue = "${applicationInfo.metaData[key]}".trim()
                // APIキーの値はログに出さない
                val logVal = if (key == apiKeyKey) "***" else metaValue
                Log.d(
                    tag, "@@ MetaVal : [$logVal], local [${
                        Preferences.getLocal(
                            context
                        )
                    }], key:[$key]:[${String.format("%s_%s", key, local)}]"
                )
            } catch (t: Throwable) {
                // The nested try keeps a failure in logging from escaping getMetaValue.
                try {
                    Log.e(tag, "error occured.", t)
                } catch (e: Throwable) {
                }
            }
            return metaValue
        }

        @JvmStatic
        val ENGINE_ID_KEY = "my_engine_id"

        @JvmStatic
        fun initAiBeacon(context: Context) {
            Log.d(tag, "debug aibeacon initAIBeacon")
            // Disabled means the metadata value is exactly "1"; in that case neither the SDK nor
            // aiBeaconInitialized is touched.
            if (isAiBeaconDisabled(context)) {
                Log.d(tag, "<<< disabled AIBEACON!")
                return
            } else {
                Log.d(tag, "<<< enable AIBEACON!")
            }
            try {
                val appId = getMetaValue(context, appIdKey)
                val apiKey = getMetaValue(context, apiKeyKey)
                // Setup receives the stored instance, which would be null before onCreate assigns
                // it; onCreate assigns it before calling here.
                AIBeaconApplication.setup(getApplication())
                val initOption = mutableMapOf<String, Any>()
                initOption[AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled] = true
                initOption[AIBeaconManagerInitOption.Keys.PushNotificationEnabled] = true
                Log.d(tag, " AIBEACON init appId:[$appId],apiKey:[***]")
                // Any throw from setup or init is caught and only logged, which leaves the flag
                // false and lets startup continue.
                AIBeaconManager.init(context, appId, apiKey, initOption)
                aiBeaconInitialized = true
                Log.d(tag, "<<< AIBEACON initialized...")
            } catch (e: Throwable) {
                aiBeaconInitialized = false
                Log.e(tag, "error occured,", e)
            }
        }

        /** The JSON stored in the app's preferences under key, or null. */
        @JvmStatic
        fun readStoredJson(context: Context, key: String): JSONObject? = try {
            // A missing key gives null through the safe call, and malformed text raises
            // JSONException, which also gives null. Other exceptions still propagate.
            PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)?.let { JSONObject(it) }
        } catch (e: JSONException) {
            null
        }

        /** What the app's services need once the Dart side has started: the beacon SDK's monitoring. */
        @JvmStatic
        fun startAppServices(context: Context) {
            if (!isAiBeaconDisabled(context)) {
                // When no instance exists or mainActivity is null, nothing starts.
                getApplication()?.mainActivity?.startBeaconMonitoring()
            }
        }

        @JvmStatic
        val disableAiBeaconKey = "disable_aibeacon"

        @JvmStatic
        val apiKeyKey = "aibeacon_apikey"

        @JvmStatic
        val appIdKey = "aibeacon_appid"

        fun isAiBeaconDisabled(context: Context?): Boolean {
            Log.d(tag, "@####@ disableAIBeacon")
            // A null context is reported as not disabled.
            if (context == null) return false
            return (getMetaValue(
                context,
                disableAiBeaconKey
            ) == "1")
        }

    }

    override fun didEnterRegionOfAiBeacon(aiBeacon: AIContactInfo?) {
        Log.d(tag, "AIBeacon enterRegion: unitId = ${aiBeacon?.unitId() ?: ""}")

    }

    override fun didExitRegionOfAiBeacon(aiBeacon: AIContactInfo?) {
        Log.d(tag, "AIBeacon exitRegion: unitId = ${aiBeacon?.unitId() ?: ""}")

    }

    override fun didRangeAiBeacons(aiBeacons: ArrayList<AIContactInfo>?) {
    }

    override fun registerServiceFailed(message: String?) {
        Log.d(tag, "AIBeacon registerServiceFailed")
    }

    override fun registerServiceSucceeded() {
        Log.d(tag, "AIBeacon registerServiceSucceeded")
    }

    override fun shouldContactNotificationInquiry(aiBeacon: AIContactInfo?): Boolean {
        // Inquiries are allowed only while the stored push flag is true.
        // willShowNotificationMessage sets the flag to false, so after one shown message,
        // inquiries return false for as long as the flag stays false.
        val flg : Boolean = Preferences.isAibeaconPush(this@QuarotiaFlutterApplication)
        Log.d(tag, "AIBeacon shouldContactNotificationInquiry: aiBeacon = ${aiBeacon}, push flg : ${flg}")
        val v : Boolean = Preferences.isAibeaconPush(this@QuarotiaFlutterApplication)
        Log.d(tag, "AIBeacon shouldContactNotificationInquiry end: flg = ${v} ")
        return v
    }

    override fun willReceiveNotification(notificationData: AINotificationData?): Boolean {
        Log.d(tag, "AIBeacon willReceiveNotification: notificationData = ${notificationData}")
        return true
    }

    override fun willShowNotificationMessage(notificationData: AINotificationData?): Boolean {
        Log.d(tag, "AIBeacon willShowNotificationMessage: notificationData = ${notificationData}")

        Preferences.setAibeaconPush(this@QuarotiaFlutterApplication, false)
        // The survey date is stored as text in year/month/day form, taken from the device's local
        // clock.
        Preferences.setAibeaconSurveyDate(this@QuarotiaFlutterApplication, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")))

        return true
    }

    var notified = false
    var mainActivity  : MainActivity?  = null
    var mainReady : Boolean = false
    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "@####@ start create app")
        mainReady = false
        // instance must be assigned before initAiBeacon, whose setup call passes getApplication().
        instance = this
        initAiBeacon(this)

        AppTracker.initTrackers(this)
        NewsIdStore.initialize(this)

        Log.d(tag, "@@@ url-schme:[${UrlSchemeProvider.getUrlScheme()}]")
        GeoLocationTracker.getInstance(this).startTracking()
        FlutterChannelBridge.setupChannel(this)
        // appCreated becomes true before the PPSDKManager init, so it stays true even when that
        // init fails.
        appCreated = true

        try {
            Log.d(tag, "ppsdk start application")
            // Errors from initialization are logged and swallowed so that app startup still
            // completes.
            PPSDKManager.init(this)
        } catch (error: Exception) {
            Log.e(tag, "ERROR ppsdk start $error")
            error.printStackTrace()
        }

        Log.d(tag, "@####@ complete create app")
    }

        /**
         * Instance flag that stays false until onCreate sets it, after the channel bridge setup.
         */
        var appCreated :Boolean = false
}
