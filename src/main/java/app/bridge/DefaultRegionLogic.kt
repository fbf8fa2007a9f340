/*
 * Answers a bridge call with a fixed default region of "th" under "defaultRegion"; on any
 * throwable it logs, stores the exception text under "exception" and marks the result false.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import org.json.JSONObject

class DefaultRegionLogic : BaseFlutterAppNativeLogic(), JsonLogic {
    companion object{
        private val TAG = "GetDefauldRegionLogic"
    }
    override fun execute(ctx: Context, json: JSONObject?): JSONObject {
        val ret = createResultJson()
        try {
            val defaultRegion = "th"
            ret.put("defaultRegion", defaultRegion)
            return setResultTrue(ret)
        }catch (e:Throwable){
            Log.e(TAG, "error occured,", e)
            ret.put("exception",e.toString())
            setResultFalse(ret)
            return ret
        }
    }
}
