/*
 * Saves login credentials sent from Flutter into preferences and reports success only when both a
 * user ID and a password were provided. Missing keys default to empty strings or false. Any thrown
 * error is logged rather than propagated, so the caller always gets a result JSON.
 */
package app.bridge

import android.content.Context
import android.util.Log
import app.base.BaseFlutterAppNativeLogic
import app.base.JsonLogic
import app.storage.Preferences
import org.json.JSONObject

/**
 * ユーザー認証情報保存のLogic.
 */
class StoreAuthInfoLogic : BaseFlutterAppNativeLogic() , JsonLogic {
    companion object {
        private val TAG = "StoreAuthInfoLogic";
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val resultJson = createResultJson()
        try {
            if (null != params) {

                var acctUsr = ""
                if (params.has("userId")) {
                    acctUsr = params.getString("userId")
                }

                var acctPwd = ""
                if (params.has("password")) {
                    acctPwd = params.getString("password")
                }

                // mailConfirmed defaults to false. getBoolean accepts a boolean or the strings
                // "true" and "false", and throws on anything else, which the catch below absorbs.
                var mailConfirmed = false
                if (params.has("mailConfirmed")) {
                    mailConfirmed = params.getBoolean("mailConfirmed")
                }

                // Both values must be non-empty. Saving also records through setLoginWhenOnce that
                // a login has happened. With only one value present nothing is stored, and the
                // result stays as createResultJson built it.
                if (0 < acctPwd.length && 0 < acctUsr.length) {
                    Log.e(StoreAuthInfoLogic.TAG, "@@@ ログインユーザーID保存, ${StoreAuthInfoLogic.TAG}...")
                    Preferences.setAccountUserId(ctx, acctUsr)
                    Preferences.setAccountPassword(ctx, acctPwd)
                    Preferences.setAuthMailConfirmed(ctx, mailConfirmed)
                    Preferences.setLoginWhenOnce(ctx)
                    setResultTrue(resultJson)
                } else {
                    Log.e(StoreAuthInfoLogic.TAG, "@@@ no parameter founds usr or pwd, ${StoreAuthInfoLogic.TAG}...")
                }
            } else {
                Log.e(StoreAuthInfoLogic.TAG, "no parameters exists, ${StoreAuthInfoLogic.TAG}...")
            }
        } catch(t:Throwable){
            Log.e(StoreAuthInfoLogic.TAG, "error occured,", t);
        }

        return resultJson
    }

}
