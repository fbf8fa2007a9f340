/*
 * Treats a server push as a campaign or announcement when the intent has a non-blank "web" URL and
 * a non-blank message under the base class's message key. It hands the message and a JSON holding
 * the URL to dispatchPush as MessageType.CampaignAndNews. If either field is missing it returns
 * false directly, skipping the base class. Missing extras or any thrown error fall through to the
 * base class's handlePush.
 */
package app.push2

import android.content.Context
import android.content.Intent
import android.os.BaseBundle
import android.util.Log
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import org.json.JSONObject

/**
 * クラス名	CampaignAndNewsHandler
 * 処理概要	キャンペーンとお知らせのサーバーPUSH通知をハンドリングする。
 */
class CampaignAndNewsHandler : BaseServerPushHandler() {

    companion object {
        const val webExtraKey = "web"

        // ログ識別用のタグ
        const val logTag: String = "CampaignAndNewsHandler"
    }

    /**
     * 関数名	handlePush
     * 処理概要	キャンペーン・お知らせのサーバーPUSH通知であれば、表示・通知処理を呼び出す
     * 返り値	Boolean:通知を処理したときtrue
     */
    // キャンペーン・お知らせのサーバーPUSH通知を処理する
    override fun handlePush(context: Context, intent: Intent): Boolean {
        if (intent.extras != null) {
            val extras: BaseBundle? = intent.extras
            try {
                // パラメータを取得
                val url = extras!!.getString(webExtraKey)
                val msg = intent.getStringExtra(getMessageKey())
                // パラメータのバリデーション
                if (url.isNullOrBlank() || msg.isNullOrBlank()) {
                    Log.d(logTag, "@@@ キャンペーンのサーバーPUSHではない")
                    // Returning here skips super.handlePush, so a push without these fields gets
                    // no base-class handling from this handler.
                    return false
                }

                Log.d(logTag, "@@@ キャンペーン・お知らせのサーバーPUSH通知のハンドリング開始")

                // 呼び出し元から参照される値にセット
                val msgJson = JSONObject()
                msgJson.put(webExtraKey, url)

                // 表示・通知処理を実施
                try {
                    dispatchPush(
                        context,
                        intent,
                        MessageType.CampaignAndNews,
                        msg,
                        msgJson
                    )
                    return true
                } catch (e: Throwable) {
                    // A failure inside dispatchPush is only logged. Control then reaches the
                    // base-class call at the end instead of returning true.
                    Log.e(logTag, "@@@ error occured", e)
                }
            } catch (e: Throwable) {
                Log.e(logTag, "@@@ error occured", e)
            }
        } else {
            Log.e(logTag, "@@@ intent extras is null ")
        }

        return super.handlePush(context, intent)
    }
}
