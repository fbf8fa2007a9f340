/*
 * Tells the caller which follow-up actions are pending when the app comes back to the foreground.
 * It asks the main activity for its server-push info and returns the collected entries as the text
 * of a JSON array.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import jp.co.quarotia.activity.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 復帰後の後処理の有無を取得する.
 */
class ConfirmAfterProcForRetBGLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG12 = "ConfirmAfterProcForRetBGLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // MainActivityを取得
            val mainActivity: MainActivity = getMainActivity(ctx) ?: return result
            // If getMainActivity yields null, the elvis return above hands back the result without
            // setResultTrue.
            val afterProcArray = JSONArray()
            // 復帰後の後処理の要求ありならば、追加する
            Log.d(TAG12, "@@@ 後処理確認取得 開始")
            // サーバーPUSHの有無確認
            Log.d(TAG12, "@@@ サーバーPUSHの有無確認")
            // Only non-null push info is added, so "afterProcs" can be the empty array text "[]"
            // while the call still succeeds.
            val infoObj = mainActivity.getServerPushInfo()
            if (infoObj != null) {
                // JSON配列に追加
                afterProcArray.put(infoObj)
            }
            // The array is stored in its string form rather than as a nested JSON array, so the
            // caller must parse it again.
            result.put("afterProcs", afterProcArray.toString())
            setResultTrue(result)
            Log.d(TAG12, "@@@ 後処理確認取得 終了:$result")
        } catch (ex: Throwable) {
            // Errors are only logged: the result gets neither setResultTrue nor an "exception"
            // entry.
            Log.e(TAG12, "error occured,", ex)
        }
        return result
    }
}
