/*
 * Claims a push as reservation-related when "ticket_type" is exactly "MOBILE" or "RESERVATION" and
 * the message is non-blank. Those two values are packed into a small JSON object and handed to
 * dispatchPush with MessageType.Reservation, and any other intent returns false.
 */
package app.push2

import android.content.Context
import android.content.Intent
import android.util.Log
import app.push.base.BaseServerPushHandler
import app.push.base.MessageType
import org.json.JSONObject

class ReservationPushHandler: BaseServerPushHandler() {
    companion object {
        val TAG21: String = "RsvNotificationHandler"
        private const val TICKET_TYPE_KEY = "ticket_type"
        private const val MOBILE_TYPE = "MOBILE"
        private const val RESERVATION_TYPE = "RESERVATION"
    }

    @Override
    override fun handlePush(context: Context, intent: Intent): Boolean {
        if (intent.extras != null) {
            try {
                val ticketType = intent.extras!!.getString(TICKET_TYPE_KEY)
                val message = intent.getStringExtra(getMessageKey())

                // 予約サーバーPUSH通知　「MOBILE」「RESERVATION」タイプ以外は無視
                if (ticketType != null && !ticketType.isBlank()
                        && message!=null && !message.isBlank()) {

                    // 不明なticket_typeは無視
                    if (ticketType != MOBILE_TYPE && ticketType != RESERVATION_TYPE) {
                        Log.e(TAG21, "@@@ 不明なticket_type:[" + ticketType +"]");
                        return false;
                    }

                    // メッセージに付属集めた情報
                    val data = JSONObject()
                    data.put(TICKET_TYPE_KEY, ticketType)
                    data.put(getMessageKey(), message)

                    // 予約サーバーPUSH通知
                    Log.d(TAG21, "@@@ 予約関連のサーバーPUSH通知のハンドリング開始");
                    dispatchPush(context, intent, MessageType.Reservation, message, data);
                    return true
                } else {
                    Log.d(TAG21, "@@@ 予約のサーバーPUSHではない");
                    return false
                }
            } catch (t: Throwable) {
                // After a logged exception, control falls through to the base handlePush, so every
                // path except a dispatch returns false.
                Log.e(TAG21, "@@@ error occured", t)
            }
        } else {
            Log.e(TAG21, "@@@ intent extras is null ")
            return false
        }
        return super.handlePush(context, intent);
    }
}
