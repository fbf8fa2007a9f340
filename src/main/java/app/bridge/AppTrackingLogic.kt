/*
 * Receives one tracking request as JSON and forwards it to up to three trackers, chosen by which
 * target keys appear in the request. execute reads the class name and event type first. It then
 * calls trackFirebase, trackRepro and trackAppsFlyer in that order, once for each target key that
 * is present. Each of these reads its own sub-object under its target key and catches its own
 * errors, so one failing tracker neither stops the others nor keeps execute from reporting
 * success.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.network.AppsFlyerTracker
import app.network.ReproTracker
import org.json.JSONObject
import app.storage.AnalyticsTracker
import tracking.EventType
import tracking.TrackingTarget

class AppTrackingLogic : BaseFlutterAppNativeLogic() , JsonLogic {

  companion object {

    val tag = "AppTrackingLogic"

    val viewNameKey = "view_name"

    val classNameKey = "class_name"

    val eventTypeKey = "event_type"

    val btnNameKey  = "btn_name"

    val eventNameKey = "event_name"

    val keywordKey = "keyword"

    val paramsKey = "params"

    val urlKey = "url"

  }

  override fun execute(ctx: Context, json: JSONObject?): JSONObject {

    val result = createResultJson()

    try {

      // A null request returns the result without setResultTrue, so the caller sees no success.
      if(json == null) {
        Log.e(tag, "no parameters exists, " + tag + "...")
        return result
      }

      Log.d(tag, "@@@ " + "++++++++++++++")
      Log.d(tag, "@@@ " + "++++++++++++++")
      Log.d(tag, "@@@ " + "trackingdata:" + json)
      Log.d(tag, "@@@ " + "++++++++++++++")
      Log.d(tag, "@@@ " + "++++++++++++++")

      // 開始イベントの申請クラス
      val clz = json[classNameKey].toString()
      // イベントのタイプ
      val eventTpVal = json[eventTypeKey].toString()
      // イベントのタイプを列挙型に変換
      val eventTp = EventType.fromValue(eventTpVal)

      // FirebaseAnaritics
      if (json.has(TrackingTarget.TrackingByFireBase.value)) {
        // Reached only when class_name and event_type are both present, because json[...] above
        // throws on a missing key and jumps to the catch without success.
        trackFirebase(ctx, eventTp, clz, json)
      }

      // Repro
      if (json.has(TrackingTarget.TrackingByRepro.value)) {
        trackRepro(ctx, eventTp, clz, json)
      }
      
      // AppsFlyer
      if (json.has(TrackingTarget.TrackingByAppFlyer.value)) {
        trackAppsFlyer(ctx, eventTp, json)
      }

      // Reached even when a tracker failed, since each tracker swallows its own exceptions.
      setResultTrue(result)

    }catch (e :Throwable) {

      Log.e(tag,"error occured,", e)

    }


    return result

  }

  fun trackAppsFlyer(ctx: Context,
                     eventTp: EventType,
                     eventParams: JSONObject) {

      try {

      // The value under the target key must be a JSON object; otherwise the cast throws, and the
      // catch below sends nothing.
      val jsobj = eventParams[TrackingTarget.TrackingByAppFlyer.value] as JSONObject

      // スクリーン名
      var screenNm =
          if (jsobj.has(viewNameKey)) jsobj.getString(viewNameKey)
          else ""

    // 無い場合は引数からのスクリーン名
      if (screenNm == "" && eventParams.has(viewNameKey)) {
        // The sub-object's view_name wins; the top-level view_name is used only when the
        // sub-object has none.
        screenNm = eventParams.getString(viewNameKey)
      }

      val jsonObjectArg = mutableMapOf<String, Any>()
      // 引数のオブジェクトを、Mapに詰め直す
      val keys = jsobj.keys()
      // 発行クラス名
      var className = ""
      // Copies each sub-object entry except the reserved keys with its raw value, keeping
      // class_name aside as the event's class name.
      while (keys.hasNext()) {
        val key = keys.next()
        if(key != viewNameKey &&
            key != classNameKey &&
            key != classNameKey &&
            key != eventNameKey &&
            key != btnNameKey &&
            key != eventTypeKey){
          val value = jsobj.get(key)
          jsonObjectArg[key] = value
        } else {
          if(key == classNameKey){
            className = jsobj.get(key).toString()
          }
        }
      }

      // その他も追加
      val keys2 = eventParams.keys()
      // Top-level entries are added after the sub-object ones, as strings, and replace sub-object
      // entries with the same key. Target keys are skipped, but keys such as params go in as their
      // JSON text. Example: sub-object {x:1} and top-level {x:9, y:2} give {x:"9", y:"2"}. A
      // top-level class_name likewise replaces the sub-object's.
      while(keys2.hasNext()){
        val key = keys2.next()
        if(key != viewNameKey &&
          key != classNameKey &&
          key != classNameKey &&
          key != eventNameKey &&
          key != btnNameKey &&
          key != eventTypeKey &&
          key != TrackingTarget.TrackingByAppFlyer.value &&
          key != TrackingTarget.TrackingByFireBase.value &&
          key != TrackingTarget.TrackingByRepro.value &&
          key != TrackingTarget.TrackingByAll.value){
          jsonObjectArg[key] = eventParams.get(key).toString()
        } else {
          if(key == classNameKey){
            className = eventParams.get(key).toString()
          }
        }
      }

      // イベントタイプで分岐
      var eventName = ""
      // onload and search use the screen name, tap uses btn_name from the sub-object, and complete
      // uses the top-level event_name. A missing key throws and nothing is sent; any other event
      // type leaves the name empty.
      if(eventTp == EventType.onload) {
        eventName = screenNm
      } else if(eventTp == EventType.tap) {

        eventName = jsobj.getString(btnNameKey)

        val earg = eventParams

        val map = mutableMapOf<String, String>()

        if(earg.has(paramsKey)) {
          val params =
            earg[paramsKey] as JSONObject
          for(key in params.keys()) {
            map[key] = params.get(key).toString()
          }
        }

      } else if(eventTp == EventType.complete) {
        eventName = eventParams.getString(eventNameKey)
      } else if(eventTp == EventType.search) {
        eventName = screenNm
      }

      AppsFlyerTracker.trackEvent(eventName,className,jsonObjectArg)

    }catch (e :Throwable) {

      Log.e(tag,"error occured", e)

    }

  }

  fun trackFirebase(ctx: Context,
                    eventTp: EventType,
                    clzName: String,
                    eventParams: JSONObject){

    try{

    // 引数を抽出
    val jsobj = eventParams[TrackingTarget.TrackingByFireBase.value] as JSONObject

    Log.d(tag,"@@@ " + "tracking FirebaseAntaritics start:" + jsobj)
      // tap and complete log under the fixed category UX with btn_name or event_name from the
      // sub-object. Every other type, onload and search included, passes view_name as both
      // arguments. A missing key is caught and nothing is logged.
      if(eventTp == EventType.tap){
        val params = jsobj.getString(btnNameKey)
        AnalyticsTracker.getInstance().logContentSelect("UX",params)
      } else if(eventTp == EventType.complete) {
        val params = jsobj.getString(eventNameKey)
        AnalyticsTracker.getInstance().logContentSelect("UX",params)
      } else {
        val params = jsobj.getString(viewNameKey)
        AnalyticsTracker.getInstance().logContentSelect(params,params)
      }
    }catch (e: Throwable) {
      Log.e(tag,"error occured", e)
    }

  }

  fun trackRepro(ctx: Context,
                 eventTp: EventType,
                 clzName: String,
                 eventParams: JSONObject){

    try {

      // 引数を抽出
      val jsobj = eventParams[TrackingTarget.TrackingByRepro.value] as JSONObject

      // スクリーン名
      var screenNm = ""
      // Unlike trackAppsFlyer, the screen name comes only from the sub-object, with no fallback to
      // the top-level view_name.
      if (jsobj.has(viewNameKey)) {
        screenNm = jsobj.getString(viewNameKey)
      }

      val jsonObjectArg = mutableMapOf<String, Any>()
      // 引数のオブジェクトを、Mapに詰め直す
      val keys = jsobj.keys()

      // Every sub-object entry except view_name goes in unchanged, btn_name and class_name
      // included.
      while (keys.hasNext()) {
        val key = keys.next()
        if (key != viewNameKey) {
          val value = jsobj.get(key)
          jsonObjectArg[key] = value
        }
      }

      Log.d(tag, "@@@ " + "tracking Repro start:" + eventParams)

      // Each of onload, tap, complete and search makes one ReproTracker call; other types send
      // nothing. tap sends the stringified top-level params instead of the sub-object map.
      // complete reads event_name from the top level, and search reads keyword from there.
      if (eventTp == EventType.onload) {
        ReproTracker.trackShowEvent(screenNm, clzName, jsonObjectArg)
      } else if (eventTp == EventType.tap) {
        val name = jsobj.getString(btnNameKey)

        val earg = eventParams

        val map = mutableMapOf<String, String>()

        if (earg.has(paramsKey)) {
          val params = earg[paramsKey] as JSONObject
          for (key in params.keys()) {
            map[key] = params.get(key).toString()
          }
        }

        ReproTracker.trackTapEvent(screenNm, clzName, name, map)

      } else if (eventTp == EventType.complete) {
        val name = eventParams.getString(eventNameKey)
        ReproTracker.trackCompleteEvent(screenNm, clzName, name, jsonObjectArg)
      } else if (eventTp == EventType.search) {

        val keyword = eventParams.getString(keywordKey)

        ReproTracker.trackSearchEvent(screenNm, clzName, "", keyword, jsonObjectArg)
      }

    }catch (e :Throwable) {

      Log.e(tag,"error occured", e)

    }

  }

}
