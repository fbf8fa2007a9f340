/*
 * Converts the request to a map and hands it to AppTracker.trackUserProfiles.
 */
package app.bridge

import android.content.Context
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.network.AppTracker
import app.network.Utils
import org.json.JSONObject

class ApplyUserProfileLogic : BaseFlutterAppNativeLogic(), JsonLogic {

  companion object {
    val tag = "ApplyUserProfileLogic"
  }

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {

    val result = createResultJson()

    // A null request or a null map skips tracking but still reports success. Nothing here catches
    // exceptions, so any exception thrown reaches the caller.
    if(json != null) {
      val content = Utils.jsonToMap(json)
      if (content != null) {
        AppTracker.trackUserProfiles(content)
      }
    }

    return setResultTrue(result)
  }

}
