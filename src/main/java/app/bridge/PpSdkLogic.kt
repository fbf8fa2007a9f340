/*
 * Passes the customer ID stored in Preferences, and a user group derived from it, to PpsdkService.
 * When AppTracker.isEvveTroDisabled() is true, it reports success at once without doing so.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.PpsdkService
import app.network.AppTracker
import org.json.JSONObject
import app.storage.Preferences

/**
 * PPSDKへカスタマーIDを連携するnativeLogic
 */
class PpSdkLogic : BaseFlutterAppNativeLogic(), JsonLogic {

  companion object {
    val tag = "PPSDKLogic"
  }

  val tokenKey = "pp_sdk_token"

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {
    val result = createResultJson()

    // プロファイルパスポートが無効な場合は終了
    if(AppTracker.isEvveTroDisabled()){
      // 結果をセットして終了
      setResultTrue(result)
      return result
    }

    // With no main activity, the result returns without success.
    val mainActivity = getMainActivity(ctx) ?: return result

    // customerIDをメインスレッドでセット (the channel calls on the main thread), before the reply
    run {
      val customerId = Preferences.getCustomerId(mainActivity.applicationContext)
      if (customerId != null) {
        Log.d(tag,"@@@ customerid:" + customerId)
        PpsdkService.setCustomerId(ctx, customerId)
        // The user group is the ID's last character, so "C10027" gives "7".
        PpsdkService.setUserGroup(ctx, customerId.takeLast(1))
      }
      // Success is set even when no customer ID is stored; PpsdkService is then not called.
      setResultTrue(result)
    }

    return result
  }


}
