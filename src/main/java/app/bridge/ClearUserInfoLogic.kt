/*
 * Wipes the stored account data through Preferences.clearAccount and records success after the
 * clear. Any Throwable is logged, its text is copied into "exception", and the result is marked
 * with setResultFalse.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * ユーザ情報のクリア.
 */
class ClearUserInfoLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG11 = "ClearUserInfoLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // 内部情報を初期化
            Preferences.clearAccount(ctx)
            // 成功として記録
            setResultTrue(result)
        } catch (ex: Throwable) {
            Log.e(TAG11, "error occured,", ex)
            result.put("exception", ex.toString())
            setResultFalse(result)
        }
        return result
    }
}
