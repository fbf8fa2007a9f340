/*
 * Sends a customer ID, with optional profile properties, through AppTracker.sendCustomerId, and
 * can also store the ID in Preferences.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.network.AppTracker
import app.network.Utils
import org.json.JSONObject
import app.storage.Preferences

class SendCustomerIdLogic: BaseFlutterAppNativeLogic(), JsonLogic {

  companion object {
    val tag = "SendCustomerId2GPLogic"
  }

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {

    val result = createResultJson()

    try {

      if(json == null) {

        Log.e(tag, "no parameters exists, " + tag + "...")

        return result

      }

     // The ID is stored only when save is present and true; otherwise it is still sent but not
     // stored.
     val isSave = (json.has("save") && json.getBoolean("save"))
      if(json.has("customerId")) {

        val customerId = json.getString("customerId")

        // 取得されたカスタマーIDの永続化
        if(isSave) {
          // The ID is stored before profiles is read. If profiles is not a JSON object, the cast
          // throws after the save, and the call returns without success.
          Preferences.setCustomerId(ctx, customerId)
          Log.d(tag, "@@@ " + "store customerid:" + customerId)
        }
        // プロファイルパラメータ取得
        val jsonProfiles =
          if(json.has("profiles")) {
            Utils.jsonToMap(json.get("profiles") as JSONObject)
          } else {
            null
          }

        AppTracker.sendCustomerId(
          crmId = customerId,
          props = jsonProfiles
        )

        setResultTrue(result)

      } else {

        // A request without customerId sends nothing and returns without success.
        Log.e(tag, "no parameter founds, " + tag + "...")

      }

    }catch (e: Throwable) {

      Log.e(tag, "error occured,", e)
    }


    return result

  }

}
