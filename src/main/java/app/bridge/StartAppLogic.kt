/*
 * Performs the app start-up handshake with Flutter. Synchronous steps gather the stored guid,
 * permission flags, fixed literal values and the package version code. A main-thread coroutine
 * then polls the activity until it leaves notInit, and reads the remaining stored settings, launch
 * sources and read-message ID lists into the same JSON. Afterwards it starts app services, push,
 * messaging and the PPSDK service, flags the application as mainReady and answers the
 * MethodChannel result. handle therefore returns at once, and the reply arrives later.
 */
package app.bridge

import android.content.Context
import android.os.Build
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.CallbackLogic
import app.nativebridge.GeoLocationTracker
import app.nativebridge.IdType
import app.nativebridge.NewsIdStore
import app.nativebridge.PpsdkService
import app.network.AppsFlyerTracker
import app.network.ReproTracker
import app.storage.Preferences
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import jp.co.quarotia.push.PushReceiver
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * アプリケーション起動時の処理の実装クラス.
 *
 */
class StartAppLogic : BaseFlutterAppNativeLogic(), CallbackLogic {
    companion object {
        private val TAG = "StartAppLogic";
    }

    override fun handle(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {
        val resultJson = createResultJson()

        val activity = getMainActivity(ctx)
        // Without an activity, an error is reported through the handler and nothing further runs.
        if (activity == null) {
            resultJson.put("guid", "")
            resultJson.put("customerId", "")
            resultJson.put("userId", "")
            resultJson.put("password", "")
            resultJson.put("isFirstRun", "")
            resultJson.put("lang", "")
            resultJson.put("local", "")
            resultJson.put("readIdList." + IdType.Announcement.key, "[]")
            resultJson.put("readIdList." + IdType.Campaign.key, "[]")

            sendError("App初期化時Activity取得不可", handler)
            return
        }

        resultJson.put("guid", Preferences.getGuid(activity.applicationContext))
        resultJson.put(
            "hasLocationAuth",
            GeoLocationTracker.getInstance().hasFineLocationPermission()
        )
        resultJson.put(
                "hasReceiveSrvPushAuth",
                ConfirmServerPushAuthLogic.checkPushPermission(ctx)
        )

        // These values are fixed literals rather than read from the package, so they must be
        // edited here for another flavour, release or region.
        resultJson.put("flavor", "th_prd")
        resultJson.put("version", "2.0.9")
        resultJson.put("defaultRegion", "th")
        resultJson.put("countryCode", "066")

        val packageManager = ctx.packageManager
        val pInfo = packageManager.getPackageInfo(ctx.packageName, 0)
        // longVersionCode exists only from API 28; earlier releases fall back to the int
        // versionCode, so Flutter receives a long or an int depending on the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            resultJson.put("versionCode", pInfo.longVersionCode)
        } else {
            resultJson.put("versionCode", pInfo.versionCode)
        }
        Log.d(TAG, "@@@ pInfo.productFlavors:${pInfo}")

        // Everything from here runs later on the main thread; resultJson is captured by the
        // coroutine and filled there after handle has returned.
        GlobalScope.launch(Dispatchers.Main) {
            var isInitialized = false
            // Polls once a second. notInit keeps waiting, while initComplete or any other state
            // ends the loop with isInitialized true, so the reply waits for as long as the state
            // stays notInit.
            while (true) {
                // Note:初期化完了するまで以下の処理が待たされる。
                when (activity.getInitState()) {
                    MainActivity.InitState.notInit ->{
                        Log.d(StartAppLogic.TAG, "@@@ no init")
                    }
                    MainActivity.InitState.initComplete ->{
                        Log.d(StartAppLogic.TAG, "@@@ init complete")
                        isInitialized = true
                    }
                    else ->{
                        Log.d(StartAppLogic.TAG, "@@@ Unknown stat init error:${activity.toString()}")
                        isInitialized = true
                    }
                }

                if(isInitialized) break
                delay(1000)
                Log.d(StartAppLogic.TAG, "@@@ 初期化完了Wait...")
            }
            resultJson.put("isInitialized", isInitialized)
            // customerId starts empty and is replaced further down only when a non-empty stored id
            // exists.
            resultJson.put("customerId", "")
            resultJson.put("lang", Preferences.getLang(activity.applicationContext))
            resultJson.put("local", Preferences.getLocal(activity.applicationContext))

            val resp = QuarotiaFlutterApplication.readStoredJson(ctx, PushReceiver.PROJECT_NUMBER_KEY)
            Log.d(TAG, "@@@ json debug ${resp}")

            resultJson.put("adults", Preferences.getNbAdultsSaved(activity.applicationContext))
            resultJson.put("children", Preferences.getNbChildrenSaved(activity.applicationContext))
            val gcmRegId = Preferences.getGcmRegistrationId(activity.applicationContext)

            // A missing registration id is sent as an empty string, so the gcmregid key is always
            // present.
            if(gcmRegId != null){
                resultJson.put("gcmregid", gcmRegId)
            }else{
                resultJson.put("gcmregid", "")
            }

            // A null stored customer id becomes an empty string, which also keeps the tracker
            // calls below from running.
            val tmpCrmId = Preferences.getCustomerId(activity.applicationContext) ?: ""
            resultJson.put("crmId", tmpCrmId)

            val tmpMailConfirmed = Preferences.isAuthMailConfirmed(activity.applicationContext)
            resultJson.put("mailConfirmed", tmpMailConfirmed)
            // The id goes to both trackers only when mail is confirmed and the id is non-empty.
            // For example, a stored id with mailConfirmed false sends nothing.
            if(tmpMailConfirmed && tmpCrmId.isNotEmpty()){

                ReproTracker.sendUserId(tmpCrmId)

                AppsFlyerTracker.setCustomerId(tmpCrmId)
            }

            resultJson.put("userId", Preferences.getAccountUserId(activity.applicationContext) ?: "")
            resultJson.put("password", Preferences.getAccountPassword(activity.applicationContext) ?: "")

            // isFirstRun carries the tutorial-shown flag from preferences.
            resultJson.put(
                "isFirstRun",
                Preferences.isTutorialShow(activity.applicationContext)
            )

            val tmpReAnnounce = Preferences.getAnnounceReins(activity.applicationContext)
            resultJson.put("isReInsAnnDlg", tmpReAnnounce)
            val tmpLoginWhenOnce = Preferences.getLoginWhenOnce(activity.applicationContext)
            resultJson.put("loginWhenOnce", tmpLoginWhenOnce)

            resultJson.put("isReviewAsked", Preferences.getReviewAsked(ctx))

            resultJson.put(
                "reservedCnt",
                Preferences.getNbTicketsCreated(ctx)
            )
            // The popup version is looked up for the fixed region "th", the same value as
            // defaultRegion above.
            resultJson.put(
                "lastUpdatePopupVersion",
                Preferences.getLastPopupVersion(ctx, "th")
            )

            resultJson.put("policyAgreeDate", Preferences.getPolicyAgreeDate(ctx))

            resultJson.put(
                "selectedArea",
                Preferences.getSelectedArea(ctx)
            )

            // サーバープッシュでの起動動検知
            val server_push_message = activity.getServerPushMessage()
            // A non-null message means the app was launched from a server push; it is sent in
            // string form, and the key is left out otherwise.
            if (server_push_message != null) {
                Log.d(TAG, "@@@ サーバーPUSH通知起動検知")
                resultJson.put("server_push_message", server_push_message.toString())
            } else {
                Log.d(TAG, "@@@ サーバーPUSH通知起動ではない")
            }

            // DeepLinkでの起動検知
            val deeplink_params = activity.getDeeplinkParams()
            // Deep-link params are put as they are, and the key is absent when the launch was not
            // from a deep link.
            if (deeplink_params != null) {
                Log.d(TAG, "@@@ DEEPLINK起動検知")
                resultJson.put("deeplink_params", deeplink_params)
            } else {
                Log.d(TAG, "@@@ DEEPLINK起動ではない")
            }

            // メッセージのIDリストを追加、ネイティブ側ですでに保存されているIDを最新状態で取得する。
            val readCampaignIdList =
                NewsIdStore.getIdList(ctx,IdType.Campaign)
            // Each read-ID list is sent as a JSON-encoded string, not a nested array. An empty
            // list becomes "[]", and a two-item list becomes the text of a two-element JSON array.
            if (readCampaignIdList.isEmpty()) {
                resultJson.put("readIdList." + IdType.Campaign.key,  "[]")
            } else {
                val jsonArray = JSONArray(readCampaignIdList)
                resultJson.put("readIdList." + IdType.Campaign.key, jsonArray.toString())
            }

            val readAnnIdList =
                NewsIdStore.getIdList(ctx, IdType.Announcement)
            if (readAnnIdList.isEmpty()) {
                resultJson.put("readIdList." + IdType.Announcement.key, "[]")
            } else {
                val jsonArray = JSONArray(readAnnIdList)
                resultJson.put("readIdList." + IdType.Announcement.key, jsonArray.toString())
            }

            // The loop exits only with isInitialized true, so this block runs. It overwrites
            // customerId, userId and password only when the stored value is non-empty.
            if (isInitialized) {
                // 初期化完了時は保存済みの認証情報を設定する
                val applicationContext = activity.applicationContext
                val checkCustomerId: String? = Preferences.getCustomerId(applicationContext)
                if (checkCustomerId != null && 0 < checkCustomerId.length) {
                    resultJson.put("customerId", checkCustomerId)
                }
                val checkUserId: String? = Preferences.getAccountUserId(applicationContext)
                if (checkUserId != null && 0 < checkUserId.length) {
                    resultJson.put("userId", checkUserId)
                }
                // A failure reading the password is logged and leaves the value put earlier, so
                // the reply still goes out.
                try {
                    val checkPassword: String? =
                        Preferences.getAccountPassword(applicationContext)
                    if (checkPassword != null && 0 < checkPassword.length) {
                        resultJson.put("password", checkPassword)
                    }
                } catch (t: Throwable) {
                    Log.e(
                        StartAppLogic.TAG,
                        "error occured,",
                        t
                    )
                }
            }


            // The stored aibeacon push flag is reset to false on every start.
            Preferences.setAibeaconPush(ctx,false)

            // Service, push, messaging and PPSDK setup run only after the activity has left
            // notInit and the JSON is filled; PPSDK setup precedes its startService.
            QuarotiaFlutterApplication.startAppServices(ctx)

            activity.setupPush()

            activity.setupMessaging()

            // PPSDKセットアップ
            val application = activity.application
            PpsdkService.setup(application)
            PpsdkService.startService(ctx, activity)

            // -- ここまで全て処理完了
            val flutterApplication = getQuarotiaApplication(ctx)
            // mainReady is set only when the application object can be obtained; the reply below
            // is sent either way.
            if (flutterApplication != null) {
                flutterApplication.mainReady = true
                Log.d(StartAppLogic.TAG, ">>> アプリケーション初期化処理完了")
            }

            // The completed JSON is marked true and returned as a string in a single success call.
            setResultTrue(resultJson)
            Log.d(StartAppLogic.TAG, "@@@ completed StartApp")
            handler.success(resultJson.toString())

        }
    }
}
