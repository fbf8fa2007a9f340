/*
 * Answers a request by only logging its JSON. A non-null request reports success, and a null one
 * returns the result without it.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import org.json.JSONObject

class ApplyEnvParamsLogic : BaseFlutterAppNativeLogic(), JsonLogic {

  companion object {
    val tag = "ApplyEnvParamsLogic"
  }

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {

    val result = createResultJson()

    try {

      if(json == null) {

        Log.e(tag, "no parameters exists, " + tag + "...")

        return result

      }

      // Nothing is stored or applied here; the request only reaches the debug log.
      Log.d(tag,"@@@ " + "applyed enb setting:" + json)

      setResultTrue(result)

    } catch (e: Throwable) {

      Log.e(tag, "error occured,", e)

    }

    return result

  }
}
