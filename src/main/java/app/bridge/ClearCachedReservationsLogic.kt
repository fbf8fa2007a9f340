/*
 * Deletes one category of cached data, chosen by the "cachedType" parameter. Each recognised name
 * maps to its own Preferences clear call, and the result is marked with setResultTrue only when
 * one of those calls ran.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * キャッシュされた予約情報の削除.
 */
class ClearCachedReservationsLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG10 = "ClearCachedReservationsLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        // パラメータ存在確認
        if (params == null) {
            // With no params nothing is cleared, and the result goes back without setResultTrue.
            Log.e(TAG10, "no parameters exists, $TAG10...")
            return result
        }
        // パラメータの詳細参照
        if (!params.has("cachedType")) return result
        // 対象の種別
        val typeStr = params.getString("cachedType")
        // 種類に応じて処理
        when (typeStr) {
            "NETTICKETING" -> {
                // Matching is exact and case-sensitive, so "reservation" in lower case matches no
                // branch and clears nothing.
                Preferences.clearNetTicketing(ctx)
                setResultTrue(result)
            }
            "RESERVATION" -> {
                Preferences.clearReservation(ctx)
                setResultTrue(result)
            }
            "LOCALTICKETS" -> {
                Preferences.clearLocalTicketing(ctx)
                setResultTrue(result)
            }
        }
        // Reached both after a clear and for an unknown or missing type; only the first case has
        // called setResultTrue.
        return result
    }
}
