/*
 * Switches the main activity's soft keyboard handling between resize and pan modes, according to
 * the softInputMode parameter. It returns a result JSON that is marked true only when a mode was
 * applied.
 */
package app.bridge

import android.content.Context
import android.view.WindowManager
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import org.json.JSONObject

/**
 * ソフトキーボード入力モード変更のLogic.
 *
 */
class ChangeSoftInputModeLogic : BaseFlutterAppNativeLogic() , JsonLogic {
    companion object {
        private val TAG = "ChangeSoftInputModeLogic";
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val resultJson = createResultJson()

        // A null params, a missing key, an absent activity or an unrecognised mode leaves the
        // result as createResultJson built it, with no mode change.
        if (params != null && params.has("softInputMode")) {

            val activity = getMainActivity(ctx)
            if (activity != null) {

                val mode = params.getString("softInputMode")
                if (mode == "adjustResize") {
                    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    setResultTrue(resultJson)
                } else if (mode == "adjustPan") {
                    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    setResultTrue(resultJson)
                }
            }

        }
        return resultJson
    }


}
