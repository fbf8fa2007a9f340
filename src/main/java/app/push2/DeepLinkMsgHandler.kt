/*
 * Treats a server push as a deep link when the intent carries a non-blank title, body and URL
 * under the rpr_ keys. The picture is optional. These fields go into a JSON object, and the body
 * is sent as the message to dispatchPush with MessageType.DeepLink. If a required field is missing
 * it returns false. Missing extras or any thrown error, including a picture value that is not
 * valid JSON, fall through to the base class's handlePush.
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
 * クラス名	DeepLinkMsgHandler
 * 処理概要	DEEPLINKのサーバーPUSH通知をハンドリングする。
 */
class DeepLinkMsgHandler : BaseServerPushHandler() {

    companion object {
        const val urlExtraKey = "rpr_url"
        const val titleExtraKey = "rpr_title"
        const val bodyExtraKey = "rpr_body"
        const val pictureExtraKey = "rpr_picture"

        // ログ識別用のタグ
        const val logTag: String = "DeepLinkMsgHandler"
    }

    /**
     * 関数名	handlePush
     * 処理概要	DEEPLINKのサーバーPUSH通知であれば、表示・通知処理を呼び出す
     * 返り値	true:通知を処理した場合
     *         false:プッシュ通知のパラメータがフォーマット違反の場合
     */
    // DEEPLINKのサーバーPUSH通知を処理する
    override fun handlePush(context: Context, intent: Intent): Boolean {
        if (intent.extras != null) {
            val extras: BaseBundle? = intent.extras
            try {
                // パラメータを取得
                val title = extras!!.getString(titleExtraKey)
                val body = extras.getString(bodyExtraKey)
                val url = intent.getStringExtra(urlExtraKey)

                val pictureUrl: String
                val isExistPictureExtraKey = intent.hasExtra(pictureExtraKey)
                // The picture extra is read as JSON text with a "url" field. {"url":"p.png"} gives
                // "p.png", while an absent or empty extra, or JSON without "url", gives "". Text
                // that is not JSON throws, and the catch below sends the push to the base class.
                if ((isExistPictureExtraKey &&
                                    !(intent.getStringExtra(pictureExtraKey) == ""))
                    &&
                            JSONObject(intent.getStringExtra(pictureExtraKey))
                                .has("url"))
                {
                    // The same extra is parsed a second time to pull out the value.
                    pictureUrl =
                        JSONObject(intent.getStringExtra(pictureExtraKey))
                            .get("url")
                            .toString()
                }
                else
                {
                    pictureUrl = ""
                }

                // パラメータのバリデーション(title, body, urlが無いと処理させない)
                if (title.isNullOrBlank() || body.isNullOrBlank() || url.isNullOrBlank()) {
                    Log.d(logTag, "@@@ DEEPLINKサーバーPUSHではない")
                    return  false
                }

                // 呼び出し元から参照される値にセット
                val msgJson = JSONObject()
                msgJson.put(titleExtraKey, title)
                msgJson.put(bodyExtraKey, body)
                msgJson.put(urlExtraKey, url)
                // The picture key is always present in msgJson, and its value is "" when there is
                // no picture.
                msgJson.put(pictureExtraKey, pictureUrl)

                Log.d(logTag, "@@@ DEEPLINKサーバーPUSH通知のハンドリング開始")

                // 表示・通知処理を実施
                dispatchPush(
                    context,
                    intent,
                    MessageType.DeepLink,
                    body,
                    msgJson
                )
                // The body doubles as the message passed to dispatchPush, while all four fields
                // travel in msgJson under their extra keys.
                return true
            } catch (e: Throwable) {
                Log.e(logTag, "@@@ error occured", e)
            }
        } else {
            Log.e(logTag, "@@@ intent extras is null ")
        }

        // 上記以外は基底クラスの処理結果を返却
        return super.handlePush(context, intent)
    }
}
