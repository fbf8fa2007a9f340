/*
 * Treats a server push as a "maido" notice when the intent has a non-blank "maido" extra and a
 * non-blank message under the base class's message key. It stores both in a JSON object and hands
 * the message to dispatchPush with MessageType.MaidoInformation. A push without these fields
 * returns false. Missing extras also return false without reaching the base class. Only a thrown
 * error falls through to super.handlePush.
 */
package app.push2

import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import android.util.Log
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import org.json.JSONObject

class MaidoMsgHandler : BaseServerPushHandler() {

    companion object {
        const val maidoExtraKey = "maido"

        // ログ識別用のタグ
        const val logTag: String = "MaidoMsgHandler"
    }

    /**
     * 関数名	handlePush
     * 処理概要	まいどのサーバーPUSH通知であれば、表示・通知処理を呼び出す
     * 返り値	true:通知を処理した場合
     *         false:プッシュ通知のパラメータがフォーマット違反、またはextrasが無い場合
     */
    // まいどのサーバーPUSH通知を処理する
    override fun handlePush(context: Context, intent: Intent): Boolean {
        if (intent.extras != null) {
            val extras: BaseBundle? = intent.extras
            try {
                // パラメータを取得
                val maidoInfo = extras!!.getString(maidoExtraKey)
                val msg = intent.getStringExtra(getMessageKey())

                // パラメータのバリデーション
                if (maidoInfo.isNullOrBlank() || msg.isNullOrBlank()) {
                    Log.d(logTag, "@@@ 予約のサーバーPUSHではない")
                    return false
                }

                // 呼び出し元から参照される値にセット
                val msgJson = JSONObject()
                msgJson.put(maidoExtraKey, maidoInfo)
                // Unlike the campaign handler, the message is also copied into msgJson under the
                // message key.
                msgJson.put(getMessageKey(), msg)

                Log.d(logTag, "@@@ まいどのサーバーPUSH通知のハンドリング開始")

                // 表示・通知処理を実施
                try {
                    dispatchPush(
                        context,
                        intent,
                        MessageType.MaidoInformation,
                        msg,
                        msgJson
                    )
                    return true
                } catch (e: Throwable) {
                    // A dispatchPush failure is logged and continues to the base-class call below.
                    Log.e(logTag, "@@@ error occured", e)
                }
            } catch (e: Throwable) {
                Log.e(logTag, "@@@ error occured", e)
            }
        } else {
            Log.e(logTag, "@@@ intent extras is null ")
            // A missing extras bundle returns false here, so the base class is never consulted in
            // that case.
            return false
        }

        // 上記以外は基底クラスの処理結果を返却
        return super.handlePush(context, intent)
    }
}
