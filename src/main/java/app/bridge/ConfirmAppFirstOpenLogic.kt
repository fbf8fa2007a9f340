/*
 * Reports whether this is the app's first open by copying Preferences.isTutorialShow into
 * "isFirstOpen". On a Throwable it adds the exception text and calls setResultFalse instead.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * アプリ初回起動かの判定.
 */
class ConfirmAppFirstOpenLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object {
        private const val TAG13 = "ConfirmAppFirstOpenLogic"
    }

    /**
     * 実行.
     */
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultJson()
        try {
            result.put("isFirstOpen", Preferences.isTutorialShow(ctx))
            // The value returned here is whatever setResultTrue returns, not the result variable
            // itself.
            return setResultTrue(result)
        } catch (ex: Throwable) {
            Log.e(TAG13, "error occured,", ex)
            result.put("exception", ex.toString())
            setResultFalse(result)
        }
        return result
    }
}
