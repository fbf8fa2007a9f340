/*
 * Opens a system settings screen on request from the bridge. A "settingType" of "push" opens this
 * app's details page and "location" opens the location source settings. Any other value, a missing
 * key or a null json gives a false result. Both screens are started from the activity returned by
 * getMainActivity.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.nativebridge.GeoLocationTracker
import org.json.JSONObject

class OpenAppSettingViewLogic : BaseFlutterAppNativeLogic(), JsonLogic {

    companion object{
        private val TAG = "OpenAppSettingViewLogic"
        val KEY_SETTING_TYPE = "settingType"
        val PUSH_TYPE = "push"
        val LOCATION_TYPE = "location"
    }

    override fun execute(ctx: Context, json: JSONObject?): JSONObject {

        val ret = createResultJson()

        if (json != null && json.has(KEY_SETTING_TYPE)){
            val type = json.getString(KEY_SETTING_TYPE)
            if (type == PUSH_TYPE){
                return openAppDetailSettings(ctx, json)
            }else if (type == LOCATION_TYPE){
                return openLocationSettings(ctx, json)
            }
        }

        return setResultFalse(ret)
    }

    fun openLocationSettings(context: Context, args: JSONObject):JSONObject{
        val ret = createResultJson()

        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // Started for a result under GeoLocationTracker's permission request code, so the outcome
        // returns under the same code as the permission request; the !! throws if getMainActivity
        // returns null.
        getMainActivity(context)!!.startActivityForResult(intent, GeoLocationTracker.getPermissionRequestCode())

        return setResultTrue(ret)
    }

    fun openAppDetailSettings(context: Context, args: JSONObject):JSONObject{
        val ret = createResultJson()
        try{
            // Below API 25 (N_MR1) nothing opens and ret goes back without setResultTrue; from API
            // 25 on the result is true even when no activity is found and nothing starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                val context = getMainActivity(context)
                if (context != null){
                    context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.packageName)))
                }
                return setResultTrue(ret)
            } else {
                Log.d(TAG,"server push 許可権限取得不可APIバージョン:" + Build.VERSION.SDK_INT)
            }
            return ret
        }catch (e:Throwable){
            Log.e(TAG,"error occured",e)
            return ret
        }
    }
}
