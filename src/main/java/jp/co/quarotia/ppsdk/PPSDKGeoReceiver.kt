/*
 * Receives geofence events from the PP SDK and only logs them: the ID, name and tags of each
 * result, then one line naming the event kind. No other work is done with the result.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log

import jp.co.evvetro.ppsdk.geo.PPGEOReceiver
import jp.co.evvetro.ppsdk.geo.PPGEOResult

/**
 * ジオ検知イベント受信
 */

public class PPSDKGeoReceiver : PPGEOReceiver() {
    companion object {
        private val TAG = "PPSDKGeoEvent"
    }
    override fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean {
        Log.d(TAG,"ジオ検知(ジオID): ${geoInfo.geoId}")
        Log.d(TAG,"ジオ検知(ジオ名): ${geoInfo.geoName}")
        Log.d(TAG,"ジオ検知(ジオタグ情報): ${geoInfo.geoTags}")
        // Only the values "at", "inside" and "left" get an event line; any other value falls
        // through silently. True is returned in every case.
        if(geoInfo.geoEvent.value == "at") {
            Log.d(TAG, "ジオ検知(ジオイベント:at)")
        }
        else if(geoInfo.geoEvent.value == "inside") {
            Log.d(TAG, "ジオ検知(ジオイベント:inside)")
        }
        else if(geoInfo.geoEvent.value == "left") {
            Log.d(TAG, "ジオ検知(ジオイベント:left)")
        }
        return true
    }
}
