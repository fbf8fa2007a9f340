/*
 * Handles a server push that needs only message text. The text comes from the base class's message
 * key, or from rpr_body when that is blank. If neither is set it returns false. Title, text and an
 * optional rich-image URL from the rpr_picture JSON go into a JSON object for dispatchPush with
 * MessageType.MessageOnly. Any thrown error makes the result whatever the base class's handlePush
 * returns.
 */
package app.push2

import android.content.Context
import android.content.Intent
import android.util.Log
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import org.json.JSONObject

/**
 * クラス名	MsgOnlyHandler
 * 処理概要	メッセージのみのサーバーPUSH通知をハンドリングする。
 */
class MsgOnlyHandler : BaseServerPushHandler() {

    companion object {
        const val urlExtraKey = "url"
        const val titleExtraKey = "rpr_title"
        const val bodyExtraKey = "rpr_body"
        const val pictureExtraKey = "rpr_picture"
        const val richUrlExtraKey = "richUrl"

        // ログ識別用のタグ
        const val logTag: String = "MsgOnlyHandler"
    }

    /**
     * 関数名	handlePush
     * 処理概要	メッセージが設定されていれば、表示・通知処理を呼び出す
     * 返り値	true:通知を処理した場合
     *         false:メッセージが設定されていない場合
     */
    // メッセージのみのサーバーPUSH通知を処理する
    override fun handlePush(context: Context, intent: Intent): Boolean {
        // try is used as an expression here, so the catch branch's last value, the base-class
        // result, becomes the return value.
        return try {
            // パラメータを取得
            val title = intent.getStringExtra(titleExtraKey)
            var msg = intent.getStringExtra(getMessageKey())
            // Example: with no message extra and rpr_body "Sale today", msg becomes "Sale today".
            if (msg.isNullOrBlank()) {
                // 通知本文の指定がない場合、rpr_bodyをメッセージとする
                msg = intent.getStringExtra(bodyExtraKey)
            }
            // body is read again on its own and is used only in the log line below.
            val body = intent.getStringExtra(bodyExtraKey)
            Log.d(logTag, "@@@ メッセージ : msg : $msg, body : $body")
            // パラメータのバリデーション
            if (msg.isNullOrBlank()) {
                Log.d(logTag, "@@@ メッセージが設定されていないので処理しない")
                return false
            }

            Log.d(logTag, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")

            // Rich Pushのイメージを取得
            val richUrl: String
            // This uses the same picture parsing as the deep-link handler. The result is stored
            // under "richUrl", and malformed JSON throws into the catch.
            richUrl = if (intent.hasExtra(pictureExtraKey) &&
                !(intent.getStringExtra(pictureExtraKey) == "") &&
                JSONObject(intent.getStringExtra(pictureExtraKey))
                    .has("url")
            ) {
                JSONObject(intent.getStringExtra(pictureExtraKey))
                    .get("url")
                    .toString()
            } else {
                ""
            }

            // 呼び出し元から参照される値にセット
            val msgJson = JSONObject()
            // title may be null here. org.json's put removes the key for a null value, so msgJson
            // then has no title entry.
            msgJson.put(titleExtraKey, title)
            // Under the rpr_body key this stores msg, which may have come from the message key,
            // not the raw body extra.
            msgJson.put(bodyExtraKey, msg)
            msgJson.put(richUrlExtraKey, richUrl)
            Log.d(logTag, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")

            // 表示・通知処理を実施
            dispatchPush(context, intent, MessageType.MessageOnly, msg, msgJson)
            return true
        } catch (e: Throwable) {
            Log.e(logTag, "@@@ error occured", e)
            Log.d(logTag, "@@@ 処理せず")
            // A dispatchPush failure also ends up here, and the push is then left to the base
            // class.
            super.handlePush(context, intent)
        }
    }
}
