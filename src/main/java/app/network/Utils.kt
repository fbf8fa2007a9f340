/*
 * Static helpers shared by the trackers: converting Bundle and JSONObject contents to maps and
 * JSON text, reading a raw resource as one string, making random UUIDs and classifying the app's
 * state through ActivityManager. bundleToMap, jsonToMap, mapToJsonString and readRawResource catch
 * any Throwable, log it and return null, so callers must handle null instead of an exception.
 * getAppState checks tasks first and only then asks about the foreground.
 */
package app.network

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID

abstract class Utils {

    companion object {

        private val TAG = "Utils"

        /**
         * Null from bundleToMap gives null here; otherwise the result is whatever mapToJsonString
         * returns, which may also be null.
         */
        fun bundleToJsonString(bundle: Bundle): String? {
            val props = this.bundleToMap(bundle)
            if(props!=null)
                return this.mapToJsonString(props)
            return null
        }
        fun bundleToMap(bundle: Bundle): MutableMap<String, Any>? {
            try {
                val map = mutableMapOf<String,Any>()
                for (key in bundle.keySet()) {
                    // Keys with null values are left out, so a bundle {a=1, b=null} becomes {a=1}.
                    bundle[key]?.let { map.put(key, it) }
                }
                return map
            }catch(e: Throwable) {
                Log.e(TAG, "error occured,", e)
            }
            return null
        }

        fun hasAppTasks(context: Context): Boolean {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appTasks = manager.appTasks
            return appTasks.size > 0
        }

        fun generateUuid(): String {
            return UUID.randomUUID().toString()
        }

        /**
         * GONE whenever there is no app task, whatever the foreground state. With at least one
         * task, isAppInForeground chooses FOREGROUND or BACKGROUND.
         */
        fun getAppState(context: Context): AppState{
            if(!hasAppTasks(context)) return AppState.GONE
            return if(isAppInForeground(context)) AppState.FOREGROUND else AppState.BACKGROUND
        }

        // True when any running process that lists packages is in the foreground.
        fun isAppInForeground(context: Context): Boolean {

            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            for (appProcess in activityManager.runningAppProcesses) {

                for (activeProcess in appProcess.pkgList) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true
                    }
                }
            }
            return false
        }


        fun jsonToMap(json: JSONObject) : Map<String, Any?>? {
            try {
                val map = mutableMapOf<String, Any?>()
                // Values are copied as JSONObject.get returns them, so nested objects stay
                // JSONObject or JSONArray and a JSON null stays JSONObject.NULL rather than Kotlin
                // null.
                for(key in json.keys()){
                    map.put(key, json.get(key));
                }
                return map
            }catch(e: Throwable) {
                Log.e(TAG, "error occured,", e)
            }
            return null
        }

        fun mapToJsonString(map: Map<*,*>): String? {
            try {
                val gson = com.google.gson.Gson()
                // Gson writes the map's entries as a JSON object; any failure is logged and gives
                // null.
                return gson.toJson(map).toString()
            }catch(e: Throwable) {
                Log.e(TAG, "error occured,", e)
            }
            return null
        }

        /**
         * Lines are joined without their line breaks, so a two-line file "a\nb" comes back as
         * "ab". A null application makes the !! throw, which the catch turns into a null result.
         */
        fun readRawResource(resId: Int): String?{
            try {
                val context = QuarotiaFlutterApplication.getApplication()!!
                val rawRes = context.resources.openRawResource(resId)
                val sb = StringBuilder()
                val br = BufferedReader(InputStreamReader(rawRes))
                while (true) {
                    val line = br.readLine() ?: break
                    sb.append(line)
                }
                rawRes.close()
                return sb.toString()
            }catch (e: Throwable){
                Log.e(TAG, "error occured,", e)
            }
            return null
        }
    }
}
