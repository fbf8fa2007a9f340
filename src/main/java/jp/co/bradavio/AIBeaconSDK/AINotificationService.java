/*
 * Background worker for the show-detail intent started by AIFirebaseMessagingService. It pulls
 * placeId and num from the intent extras and asks the shared AIBeaconManager for the notification
 * detail, but only once the manager is initialized.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import java.util.Set;

/**
 * プッシュ通知用サービス
 */
public class AINotificationService extends IntentService {

    /** ログ用TAG */
    private static final String TAG = AINotificationService.class.getSimpleName();

    /** インテント動作「通知詳細を表示」 */
    static public final String ACTION_SHOW_DETAIL = genAction("show_detail");


    /**
     * インテント動作をフルパス文字列へ変換
     *
     * @param action インテント動作
     * @return		 変換後のインテント動作を表す文字列
     */
    private static String genAction(String action) {
        // Prefixes with the class name, e.g. "show_detail" becomes
        // "jp.co.bradavio.AIBeaconSDK.AINotificationService.action.show_detail".
        return AINotificationService.class.getName() + ".action." + action;
    }

    /**
     * コンストラクタ
     */
    public AINotificationService() {
        // IntentService uses this name for its worker thread, where queued intents are handled one
        // at a time.
        super(AINotificationService.class.getName());
    }

    /**
     * サービス開始時に呼ばれるメソッド
     *
     * @param intent	実行されたインテント
     */
	@Override
    public void onHandleIntent(Intent intent) {
        AIBeaconManager beaconManager = AIBeaconManager.sharedInstance();
        AILog.d("AIBeaconManager.sharedInstance = " + beaconManager);
        // インテント取得
        String action = intent.getAction();

        AILog.d(TAG + "#onHandleIntent: action = " + action);

        // 拡張データ取得
        Bundle extras = intent.getExtras();

        AILog.d(TAG + "#onHandleIntent: extras = " + extras);

        // インテント実行
        if (ACTION_SHOW_DETAIL.equals(action)) {
            String placeId = "";
            int num = 0;
            Set<String> mapKeySet = extras.keySet();
            for (String mapKey : mapKeySet) {
                Object obj = extras.get(mapKey);
                String className = obj.getClass().getSimpleName();
                AILog.d(TAG + "#onMessageReceived: extras: " + mapKey + " = " + obj + " (" + className + ")");

                // プレースID
                if (mapKey.equals("placeId")) {
                    placeId = AIUtils.uncheckedCast(obj);
                }
                // 通知識別番号
                else if (mapKey.equals("num")) {
                    // Parsing the text form accepts num stored as an int or as a string; e.g.
                    // Integer 3 or "3" both give 3.
                    num = Integer.parseInt(obj.toString());
                }
            }

            // placeId and num keep "" and 0 when their keys are absent; an uninitialized manager
            // only logs a warning, and any other action is ignored.
            if (AIBeaconManager.isInitialized()) {
                // プッシュ通知詳細API呼び出し
                beaconManager.getNotificationDetail(placeId, num);
            } else {
                AILog.w(TAG + "#onHandleIntent: AIBeaconManager is not initialized");
            }
        }
    }
}
