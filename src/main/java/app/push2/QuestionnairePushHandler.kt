/*
 * Claims a push as a questionnaire only when the "native", "Questionnaire" and message extras are
 * all non-blank and "native" equals "Questionnaire". The "Questionnaire" extra must also parse to
 * a JSON object holding both "title" and "url". That object is then passed to dispatchPush with
 * MessageType.Questionnaire, and any other intent returns false.
 */
package app.push2

import android.content.Context
import android.content.Intent
import android.util.Log
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import org.json.JSONObject

class QuestionnairePushHandler: BaseServerPushHandler() {
    companion object {
        val TAG20: String = "QuestionnaireHandler"
        private const val NATIVE_TYPE = "native"
        private const val QUESTIONNAIRE_TYPE = "Questionnaire"
    }

    @Override
    override fun handlePush(context: Context, intent: Intent): Boolean {
        if (intent.extras != null) {
            // Exceptions, such as a JSONException for a malformed "Questionnaire" string, are
            // logged and fall through to the base handlePush, which returns false.
            try {
                val type = intent.extras!!.getString(NATIVE_TYPE)
                val questionnaire = intent.extras!!.getString(QUESTIONNAIRE_TYPE)
                val message = intent.getStringExtra(getMessageKey())

                // アンケートPush　nativeが「Questionnaire」以外は無視
                if (type != null && !type.isBlank()
                        && questionnaire!=null && !questionnaire.isBlank()
                        && message!=null && !message.isBlank()) {
                    // アンケートのサーバーPUSHではない
                    if (type != QUESTIONNAIRE_TYPE) {
                        Log.d(TAG20, "@@@ アンケートのサーバーPUSHではない");
                        return false;
                    }
                    // Example: {"title":"T","url":"u"} is dispatched, while {"title":"T"} is
                    // logged as malformed and rejected.
                    val json = JSONObject(questionnaire)
                    // 中身チェック
                    if (json.has("title") && json.has("url")) {
                        Log.d(TAG20, "@@@ アンケートのサーバーPUSH通知のハンドリング開始");
                        dispatchPush(context, intent, MessageType.Questionnaire, message, json);
                        return true
                    }
                    Log.e(TAG20, "@@@ アンケートサーバーPUSHの形式が不正");
                    return false
                } else {
                    Log.d(TAG20, "@@@ アンケートのサーバーPUSHではない");
                    return false
                }
            } catch (t: Throwable) {
                Log.e(TAG20, "@@@ error occured", t)
            }
        } else {
            Log.e(TAG20, "@@@ intent extras is null ")
        }
        return super.handlePush(context, intent);
    }
}
