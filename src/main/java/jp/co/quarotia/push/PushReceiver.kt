/*
 * Filters and dispatches incoming push broadcasts. In dummy mode, a push that carries the dummy
 * deep-link key is first rewritten from a raw JSON template and written back into the intent.
 * Pushes whose "from" does not match the project number in app meta-data are aborted. A Repro push
 * ID seen before is forwarded to Repro and stops there. Otherwise every registered handler is
 * offered the intent in list order. If none takes it and the app is in the foreground, the
 * message-only handler gets it. Throughout, abortBroadcast stops lower-priority receivers of an
 * ordered broadcast.
 */
package jp.co.quarotia.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import org.json.JSONObject

import jp.co.quarotia.QuarotiaFlutterApplication

import convert.ConvertMode
import strings.R
import app.network.ReproTracker
import app.network.AppTracker
import app.network.Utils
import app.push.base.PushHandler
import app.push2.CampaignAndNewsHandler
import app.push2.DeepLinkMsgHandler
import app.push2.MaidoMsgHandler
import app.push2.MsgOnlyHandler
import app.push2.QuestionnairePushHandler
import app.push2.ReservationPushHandler

public class PushReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = PushReceiver::class.java.simpleName

        /**
         * Meta-data key whose value is the only sender accepted by onReceive.
         */
        val PROJECT_NUMBER_KEY = "google_project_no"

        val APP_ID_KEY = "growth_beat_app_id"
        val CRED_ID_KEY = "growth_beat_cred_id"

        fun getProjectNumberKey(): String {
            return PROJECT_NUMBER_KEY
        }
        fun getAppIdKey(): String {
            return APP_ID_KEY
        }
        fun getCredIdKey(): String {
            return CRED_ID_KEY
        }

    }

    /**
     * Consulted in this order by onReceive, with no early exit, so more than one handler may act
     * on the same push.
     */
    private var handlers = mutableListOf<PushHandler>()
    /**
     * Fallback tried only when no handler in the list took the push and the app is in the
     * foreground.
     */
    val debugHandler = MsgOnlyHandler()


    init {
        handlers.add(DeepLinkMsgHandler())
        handlers.add(ReservationPushHandler())
        handlers.add(CampaignAndNewsHandler())

        // アンケートPUSH対応
        handlers.add(QuestionnairePushHandler())

        handlers.add(MaidoMsgHandler())
    }

    // ダミーDEEPLINKモードか通常かを判断
    private fun detectConvertMode(extras: Bundle): ConvertMode {
        // The mode depends only on whether the dummy deep-link key holds a non-null string. Its
        // value is not checked here.
        var cmode = ConvertMode.NoConvert

        // ダミーDEEPLINKがないかチェック
        extras.getString("REPRO_DUMMY_DEEPLINK")?.let {
            cmode = ConvertMode.ModeReproDummyDeepLink
        }

        return cmode
    }

    // ダミーPUSHの通知内容を作成
    private fun buildDummyDeeplinkBundle(cmode: ConvertMode, original: Bundle): Bundle {
        // The result starts as a copy, so every key that is not overwritten below keeps its
        // incoming value, including "from".
        val ret = Bundle()
        ret.putAll(original)

        // 元bundleから各種項目を抜く
        if (cmode == ConvertMode.ModeReproDummyDeepLink) {
            // ダミー通知を作成して上書き
            val sampleString = Utils.readRawResource(R.raw.repro_push_deeplink_xxx)
            // If the template cannot be read, the plain copy is returned and no dummy fields are
            // added.
            if (sampleString != null) {
                // Each field below prefers the incoming notification value and falls back to the
                // template. For example, if gcm.notification.body is "Hi", both message and
                // rpr_body become "Hi". The URL falls back to a fixed scheme link.
                val dummy = JSONObject(sampleString)

                // gcm.notification.bodyをmessageに
                ret.putString("message",
                    original.getString("gcm.notification.body", dummy.getString("rpr_body")))
                // gcm.notification.titleをrpr_titleに
                ret.putString("rpr_title",
                    original.getString("gcm.notification.title", dummy.getString("rpr_title")))
                // gcm.notification.bodyをrpr_bodyに
                ret.putString("rpr_body",
                    original.getString("gcm.notification.body", dummy.getString("rpr_body")))
                // rpr_urlをREPRO_DUMMY_DEEPLINKに
                ret.putString("rpr_url",
                    original.getString("REPRO_DUMMY_DEEPLINK", "exampleApp://login"))
                // Unlike the other fields, "repro" always comes from the template and never from
                // the incoming bundle.
                val rd = dummy.getString("repro")
                // reproを固定に
                ret.putString("repro", rd)
            }
        }
        return ret
    }

    /**
     * The return type allows null when the meta-data value is absent.
     */
    fun getExpectedSender(ctx:Context): String? {
        return QuarotiaFlutterApplication.getMetaValue(ctx,
            PROJECT_NUMBER_KEY)
    }

    // ダミーの差し込みをONにしてPUSHをクライアント上に再通知する
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "/// start onReceive")
        var consumed = false
        try {
            // A null context or missing extras aborts the broadcast in the else branch below.
            if(context != null && intent?.extras != null) {
                var extras = intent!!.extras!!
                for (key in extras.keySet()) {
                    val value = extras.get(key)
                    Log.d(TAG, "@@@ repro dump,[$key]:[$value]")
                }
                Log.d(TAG, "@@@ ===== repro dump,[$extras]")

                var isRePush = false

                // ダミー再PUSHか判断
                var cmode = ConvertMode.NoConvert
                // A dummy rewrite is considered only while the tracker's dummy push mode is on.
                if (AppTracker.isDummyReproPushMode()
                ) {
                    cmode = detectConvertMode(extras)
                }

                // ダミー再PUSHの場合は実際にデータを変更、再通知
                if (cmode != ConvertMode.NoConvert) {
                    extras = buildDummyDeeplinkBundle(cmode, extras)

                    // 元bundleを置き換え
                    Log.d(TAG, "@@@ PUSH電文をダミー挿入実行")
                    // Marks the push as a re-push so the Repro duplicate check below is skipped.
                    isRePush = true
                    // Writing the rewritten bundle back matters because the sender check and every
                    // handler read the intent, not the local extras.
                    intent.putExtras(extras)
                }

                Log.d(TAG, "@@@ ===== repro push 1")

                val json = Utils.bundleToJsonString(extras)
                if(json != null) {
                    Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
                    Log.d(TAG, json)
                    Log.d(TAG, "@@@@@@@@@@@@@@@@@@@")
                }
                else {
                    Log.d(TAG, "convert failed@@@@@@@@@@@@@@@@@@@")
                }


                Log.d(TAG, "@@@ ===== repro push 2")

                // リモートプッシュ意図しない送信元ではじく
                val appExpectedSender = getExpectedSender(context.applicationContext)
                val expectedSender = getExpectedSender(context)
                val sentFrom = intent.extras!!.getString("from")
                Log.d(TAG, " @@@ serverpush send from:$sentFrom, expect:$appExpectedSender, $expectedSender")

                // Only the application-context value decides. A mismatch ends processing before
                // Repro and the handlers.
                if(sentFrom != appExpectedSender) {
                    Log.d(TAG, " @@@ unknown server pushed:[$sentFrom]")
                    abortBroadcast()
                    return
                }


                // REPRO EVENT
                val key = ReproTracker.getReproKey(extras)
                Log.d(TAG,"repro receive id:[${key}]")
                var actionHandled = false
                // registerPushKey returning false means this ID was already seen. The push is
                // still forwarded to Repro, but the handlers never see it.
                if(ReproTracker.hasReproKey(extras) && isRePush == false) {
                    if(ReproTracker.registerPushKey(extras) == false) {
                        Log.d(TAG, "@@@ repro 同じＩＤで受信したのでスキップ:${key}")
                        ReproTracker.forceReceivePush(context, intent)
                        abortBroadcast()
                        return
                    }
                    else if(isRePush == false) {
                        // repro はじめての受信
                        Log.d(TAG, "@@@ repro はじめてのＩＤで受信したので処理:${key}")
                        if (actionHandled == false) {
                            actionHandled = true
                            ReproTracker.forceReceivePush(context, intent)
                        }
                    }
                }

                // 各ハンドラーと照合
                for (pusher in handlers) {
                    // Once any handler returns true, consumed stays true even if later handlers
                    // return false.
                    val handled = pusher.handlePush(context, intent)
                    if(handled) {
                        // 画面が表示中は通知センターに表示しない
                        if (QuarotiaFlutterApplication.getApplication()?.mainActivity != null) {
                            abortBroadcast()
                        }
                        consumed = true
                    }
                }


                if(consumed == false) {
                    // In the background an unhandled push gets no further handling here.
                    val fg = Utils.isAppInForeground(context)
                    if (fg == true) {
                        consumed = debugHandler.handlePush(context, intent)
                        if (consumed) {
                            val ma = QuarotiaFlutterApplication.getApplication()?.mainActivity
                            if (ma != null) {
                                Log.d(TAG, "debug push メッセージ通知のみのサーバーPUSH")
                                abortBroadcast()
                            }
                            Log.d(TAG, "メッセージ通知のみのサーバーPUSH")
                        }
                        else {
                            Log.e(TAG, "サーバーPUSH通知ハンドリング不能")

                        }
                    }

                }
            }
            else {
                Log.d(TAG, "///  intent is null")
                abortBroadcast()
            }



        }
        catch(th: Throwable) {
            // Any failure, including one thrown by a handler, is logged and the broadcast aborted,
            // so lower receivers do not get a half-processed push.
            Log.e(TAG, "error occured", th)
            abortBroadcast()

        }
        finally {
            Log.d(TAG, "/// end onReceive")

        }

    }

    /**
     * Only logs the service intent and its extras. The binder comes unchanged from the superclass.
     */
    override fun peekService(myContext: Context?, service: Intent?): IBinder {
        Log.d(TAG, "@/// start peekService()")
        service?.let {
            Log.d(TAG, "@///  service-action:${service?.action}")
            service?.extras?.let { extras ->
                service?.extras?.let {
                    for (key in it.keySet()) {
                        val value = extras.get(key)
                        Log.d(TAG, "@/// extras[$key]:$value")

                    }
                    val cnt = it.keySet().size
                    if (cnt == 0) {
                        Log.d(TAG, "/// extras is empty")

                    }
                }
            } ?: run {
                Log.d(TAG, "@///  extras is null")
            }
        } ?: run {
            Log.d(TAG, "@///  intent is null")
        }
        Log.d(TAG, "/// end peekService()")
        return super.peekService(myContext, service)
    }
}
