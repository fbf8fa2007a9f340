/*
 * Saves one kind of setting into Preferences, chosen by which key is present in the
 * "settingParams" object. Keys are tested in a fixed order and only the first match is handled, so
 * an object holding both "firstOpen" and "lang" only sets the tutorial flag. Both reservation
 * branches save the party sizes. When both info strings are non-empty, they are parsed and stored
 * as net-ticketing or reservation info.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * 設定情報の保存.
 */
class StorePreferencesLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG7 = "StorePreferencesLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            // パラメータ存在確認
            if (params == null) {
                // Missing params, or params without "settingParams", return without setResultTrue
                // and without an "exception" entry.
                Log.e(TAG7, "no parameters exists, $TAG7...")
                return result
            }
            // パラメータの詳細を取得
            if (!params.has("settingParams")) {
                Log.e(TAG7, "@@@ 不明な指定:$params")
                return result
            }
            // getJSONObject throws when "settingParams" is absent as an object. The catch then
            // logs the error and adds the exception text.
            val setting = params.getJSONObject("settingParams")
            // 情報種別に応じて、保存する
            if (setting.has("firstOpen")) {
                // 初見起動フラグ保存 ON
                Log.d(TAG7, "@@@ 初回起動フラグON")
                Preferences.setTutorialShow(ctx, true)
                setResultTrue(result)
            } else if (setting.has("lastUpdatePopupVersion")) {
                // 直近更新PopUp表示バージョン.
                if (setting.has("version")) {
                    // The version goes through its string form, so 5 and "5" both work. "5.1"
                    // throws NumberFormatException, leaving an "exception" entry and no success
                    // mark.
                    Preferences.setLastPopupVersion(ctx, setting["version"].toString().toInt(), "th")
                }
            } else if (setting.has("resevationReultForGoingNow")) {
                // 現在行ける寿司予約情報
                if (setting.has("adults")) {
                    Preferences.setNbAdultsSaved(ctx, setting.getInt("adults"))
                }
                if (setting.has("children")) {
                    Preferences.setNbChildrenSaved(ctx, setting.getInt("children"))
                }
                // Store and reserve info are saved only when both strings are present and
                // non-empty; otherwise only the adult and child counts, if given, are written.
                // Each string must hold a JSON object, or the JSONObject constructor throws into
                // the catch.
                if (setting.has("storeInfoStr") && setting.getString("storeInfoStr").isNotEmpty()) {
                    if (setting.has("reserveInfoStr") && setting.getString("reserveInfoStr").isNotEmpty()) {
                        // 予約券情報
                        val reserveInfo = JSONObject(setting.getString("reserveInfoStr"))
                        // 寿司店舗情報
                        val shopInfo = JSONObject(setting.getString("storeInfoStr"))
                        Preferences.setNetTicketingInfo(ctx, reserveInfo, shopInfo)
                    }
                }
            } else if (setting.has("resevationReultForLater")) {
                // 後で行く寿司予約情報
                if (setting.has("adults")) {
                    Preferences.setNbAdultsSaved(ctx, setting.getInt("adults"))
                }
                if (setting.has("children")) {
                    Preferences.setNbChildrenSaved(ctx, setting.getInt("children"))
                }
                // Same rules as the going-now branch, but the pair is stored through
                // setReservationInfo instead of setNetTicketingInfo.
                if (setting.has("storeInfoStr") && setting.getString("storeInfoStr").isNotEmpty()) {
                    if (setting.has("reserveInfoStr") && setting.getString("reserveInfoStr").isNotEmpty()) {
                        // 予約券情報
                        val reserveInfo = JSONObject(setting.getString("reserveInfoStr"))
                        // 寿司店舗情報
                        val shopInfo = JSONObject(setting.getString("storeInfoStr"))
                        Preferences.setReservationInfo(ctx, reserveInfo, shopInfo)
                    }
                }
            } else if (setting.has("showRequestReview")) {
                // レビューの依頼表示済みとして更新.
                Preferences.setReviewAsked(ctx, "true")
                Log.d(TAG7, "@@@ ---------------------")
                Log.d(TAG7, "@@@ レビュー依頼表示完了")
                Log.d(TAG7, "@@@ ---------------------")
            } else if (setting.has("lang")) {
                // 言語
                Log.d(TAG7, "@@@ selectLang ${setting.getString("lang")}")
                Preferences.setLang(ctx, setting.getString("lang"))
            } else if (setting.has("reInsAnnDlg")) {
                // 次回アナウンスなし ON
                Log.d(TAG7, "@@@ 次回アナウンスなしON")
                // setAnnounceReins takes no value, so only the presence of "reInsAnnDlg" matters,
                // not its content.
                Preferences.setAnnounceReins(ctx)
            } else if (setting.has("localeSet")) {
                // ロケール（言語・地域）
                if (setting.has("setDate")) {
                    // "setDate" and "locale" are saved independently, so either one may be updated
                    // alone.
                    Preferences.setManualLocaleSettingDate(ctx, setting.getString("setDate"))
                }
                if (setting.has("locale")) {
                    Preferences.setLocal(ctx, setting.getString("locale"))
                }
            } else if (setting.has("selectedArea")) {
                // 選択中エリア.
                Preferences.setSelectedArea(ctx, setting.getString("selectedArea"))
            }
            // 成功として記録
            setResultTrue(result)
        } catch (ex: Throwable) {
            // On error the result gets the exception text, but setResultFalse is not called here,
            // unlike in ClearUserInfoLogic.
            Log.e(TAG7, "error occured,", ex)
            result.put("exception", ex.toString())
        }
        // An object with none of the recognised keys still reaches setResultTrue, so success only
        // means that nothing threw.
        return result
    }
}
