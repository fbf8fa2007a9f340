/*
 * Wraps the PPSDK manager. setup initialises the SDK with the Application, startService starts its
 * geo service from an Activity, and setCustomerId and setUserGroup pass a log-link ID and a user
 * segment to it. Every public call except getLogTag returns early when
 * AppTracker.isEvveTroDisabled() is true, so nothing reaches the SDK while that flag is set. setup
 * goes through PPSDKManager.init, while the other calls go through PPSDKManager.sharedManager.
 */
package app.nativebridge

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import app.network.AppTracker
import jp.co.evvetro.ppsdk.core.PPSDKManager

abstract class PpsdkService {

    companion object {
        private const val logTag = "PPSDKManager"

        /**
         * 関数名	onServiceResult
         * 処理概要	ジオサービス起動結果を出力
         * 返り値	なし
         */
        // ジオサービス起動結果を出力
        private fun onServiceResult(context: Context, code: String, message: String?) {
            // This runs as the serviceStart callback. The code and message are only logged, and
            // the geo-service flag is then switched on whatever result came back.
            var log = "PPSDKサービス起動結果 code:" + code
            log += ", message:" + message
            Log.d(getLogTag(), log)

            // ジオサービスを有効化し、起動状態をログ出力する
            PPSDKManager.sharedManager(context).setGeoServiceFlag(true)
            val geoServiceFlag = PPSDKManager.sharedManager(context).getGeoServiceFlag()
            log = "ジオサービス起動状態: $geoServiceFlag"
            Log.d(getLogTag(), log)
        }

        /**
         * 関数名	setCustomerId
         * 処理概要	CRMカスタマーIDをログ連携IDとして設定する
         * 返り値	なし
         */
        // CRMカスタマーIDをログ連携IDとして設定する
        fun setCustomerId(ctx: Context, crmId: String) {

            // Only an explicit true skips the call; any other result goes on to the SDK.
            if (AppTracker.isEvveTroDisabled() == true) {
                return
            }

            Log.d(getLogTag(), "SetCustomerId crmId:$crmId")

            PPSDKManager.sharedManager(ctx).setLogLinkId(crmId)
        }

        /**
         * 関数名	setUserGroup
         * 処理概要	ユーザーのグループをユーザーセグメントとして設定する
         * 返り値	なし
         */
        // ユーザーのグループをユーザーセグメントとして設定する
        fun setUserGroup(ctx: Context, group: String) {

            if (AppTracker.isEvveTroDisabled() == true) {
                return
            }

            Log.d(getLogTag(), "SetUserDataWithKey userGroup:$group")

            PPSDKManager.sharedManager(ctx).setUserSegmentWithKey("userGroup", group)
        }

        // ログタグ文字列を返す
        fun getLogTag(): String {
            return logTag
        }

        /**
         * 関数名	setup
         * 処理概要	PPSDKの初期化（一緒にログも）
         * 返り値	なし
         */
        // PPSDKの初期化
        @Synchronized
        fun setup(app: Application) {

            // This log line comes before the disabled check, so it is written even when setup does
            // nothing.
            Log.d(getLogTag(), "PPSDKサービス起動 setup")

            if (AppTracker.isEvveTroDisabled() == true) {
                return
            }

            // Any Exception from init is logged and swallowed, so setup does not pass init
            // failures to its caller.
            try {
                Log.d(getLogTag(), "ppsdk start setup")
                PPSDKManager.init(app)
            } catch (e: Exception) {
                Log.e(getLogTag(), "error occured...", e)
            }
        }

        /**
         * 関数名	startService
         * 処理概要	ジオサービスを起動
         * 返り値	なし
         */
        // ジオサービスを起動
        fun startService(ctx: Context, activity: Activity) {

            if (AppTracker.isEvveTroDisabled() == true) {
                return
            }

            Log.d(getLogTag(), "PPSDKサービス起動 startPPSDK")

            // 起動パラメータを設定
            val params = HashMap<String, String>()
            // Tells the SDK not to ask for location permission itself. The flag is passed as the
            // string "false".
            params["isRequestLocationPermit"] = false.toString()

            // ジオサービスを起動
            PPSDKManager.sharedManager(ctx).serviceStart(activity, params) { code, message ->
                onServiceResult(
                    ctx,
                    code,
                    message
                )
            }
        }
    }
}
