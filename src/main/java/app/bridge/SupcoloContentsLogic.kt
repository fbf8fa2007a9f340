/*
 * Starts SUPCOLO content for the current user. Profile fields from params are passed to
 * SupcoloRequest.send together with the main activity. Success is recorded only when the returned
 * response reports isSuccess.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.supcolo.SupcoloRequest
import org.json.JSONObject

/**
 * SUPCOLOコンテンツ.
 */
class SupcoloContentsLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG9 = "SupcoloContentsLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // パラメータ存在確認
            if (params == null) {
                Log.e(TAG9, "no parameters exists, $TAG9...")
                return result
            }
            // パラメータの詳細取得
            val userId = if (params.has("userId")) params.getString("userId") else ""
            // Each missing profile key is sent as an empty string, so a call carrying only
            // "userId" still reaches SupcoloRequest.send.
            val gender = if (params.has("gender")) params.getString("gender") else ""
            val dob = if (params.has("dob")) params.getString("dob") else ""
            val prefecture = if (params.has("prefecture")) params.getString("prefecture") else ""
            val email = if (params.has("email")) params.getString("email") else ""
            Log.d(TAG9, "SupcoloContentsLogic openWebView")
            // SUPCOLOの初期化処理
            val supcoloRes = SupcoloRequest.send(getMainActivity(ctx),userId,gender,dob,prefecture,email)
            // A failed response returns the result without setResultTrue, the same shape as a call
            // with no params, so the caller cannot tell the two apart.
            if (!supcoloRes.isSuccess) {
                Log.d(TAG9, "<<< SUPCOLO initialized NG...")
                return result
            }
            Log.d(TAG9, "<<< SUPCOLO initialized OK ...")
            // 成功として記録
            setResultTrue(result)
        } catch (ex: Throwable) {
            // Exceptions are only logged; no exception text is added, and setResultTrue is not
            // reached.
            Log.e(TAG9, "error occured,", ex)
        }
        return result
    }
}
