/*
 * Stores the push setting from the request in Preferences and registers the application as the
 * AIBeaconManager listener. When QuarotiaFlutterApplication reports the feature as disabled, it
 * stores false instead and returns success.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import app.storage.Preferences

class SetAiBeaconPushFlgLogic : BaseFlutterAppNativeLogic(), JsonLogic {

  companion object {
    val tag = "SetAIBeaconPushFlgLogic"
  }

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {

    val result = createResultJson()

    try {

      if(json == null) {

        Log.e(tag, "no parameters exists, " + tag + "...")

        return result

      }

      // When the feature is disabled, the request is ignored apart from the null check and no
      // listener is registered.
      val isEnabledAIBeacon = !QuarotiaFlutterApplication.isAiBeaconDisabled(ctx)

      // AI Beaconの機能が無い場合
      if(isEnabledAIBeacon == false) {

        Log.d(tag,"not enable AIbeacon")

        Preferences.setAibeaconPush(ctx,false)

        setResultTrue(result)

        return result
      }

      // 設定値は1の時、true
      val isOn = json.has("aibeaconPush") &&
                 json.getString("aibeaconPush") == "1"

      // isOn is true only for the string "1"; a missing key or any other string, such as "0",
      // stores false.
      Log.d(tag, "saveAIbeacon Flg, " + isOn)

      // 設定値の保存
      Preferences.setAibeaconPush(ctx,isOn)

      // The listener is registered after the setting is saved, whether the setting is on or off.
      val application = getQuarotiaApplication(ctx)
      // リスナー登録
      AIBeaconManager.sharedInstance().setListener(application)

      Log.d(tag, "AIbeacon setListener, " + isOn)

      setResultTrue(result)

    } catch (e: Throwable) {

      Log.e(tag, "error occured,", e)

    }

    return result

  }
}
