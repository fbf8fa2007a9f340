/*
 * Checks whether the app may show notifications and turns the answer into a PushPermissionState
 * code. checkPushPermission sits in the companion object, so it can be called without an instance.
 * execute wraps that code in a bridge result under "hasAuth".
 */
package app.bridge

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import org.json.JSONObject

/**
 * サーバーPUSHの権限確認.
 */
class ConfirmServerPushAuthLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG14 = "ConfirmServerPushAuthLogic"

        /**
         * 権限確認処理.
         * @param ctx コンテキスト
         * @return 状態
         */
        fun checkPushPermission(ctx: Context): Int {
            try {
                // SDK バージョン
                val sdkVer = android.os.Build.VERSION.SDK_INT
                // Below API level 25 the state is UnAvailable without asking
                // NotificationManagerCompat. For example, a device on API 24 gets UnAvailable
                // whatever its settings are.
                if (Build.VERSION.SDK_INT < 25) {
                    // OSバージョンでの取得可否を見るのみ
                    Log.d(TAG14, "server push 許可権限取得不可APIバージョン:$sdkVer")
                    return PushPermissionState.UnAvailable.code
                }
                // areNotificationsEnabled alone decides between Enabled and Disabled. A user who
                // switched the app's notifications off in system settings therefore yields
                // Disabled.
                val notificationManagerCompat: NotificationManagerCompat = NotificationManagerCompat.from(ctx)
                // 許可権限の確認
                if (notificationManagerCompat.areNotificationsEnabled()) {
                    Log.d(TAG14, "server push 許可済み")
                    // 許可されている場合
                    return PushPermissionState.Enabled.code
                }
                Log.d(TAG14, "server push 許可なし")
                // 許可されていない場合
                return PushPermissionState.Disabled.code
            } catch (ex: Throwable) {
                Log.e(
                    TAG14, "server push 許可権限取得不可API" +
                            "バージョン:${android.os.Build.VERSION.SDK_INT}", ex
                )
                // Errors during the check are folded into UnAvailable, so callers receive a code
                // rather than an exception.
                return PushPermissionState.UnAvailable.code
            }
        }
    }

    /*
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // "hasAuth" holds the integer state code, not a boolean; callers must compare it
            // against the PushPermissionState codes.
            val hasAuth = checkPushPermission(ctx)
            result.put("hasAuth", hasAuth)
            setResultTrue(result)
        } catch (ex: Throwable) {
            // Failures are only logged, and the result is returned without setResultTrue.
            Log.e(TAG14, "error occured,", ex)
        }
        return result
    }
}
