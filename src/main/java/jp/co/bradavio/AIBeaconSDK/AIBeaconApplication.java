/*
 * Base Application that wires the SDK into app start-up: onCreate calls setup, which keeps the
 * application context, registers the shared activity lifecycle callbacks, tells AIBeaconManager
 * the app was created and, from Android N, registers an AIBeaconReceiver. The static getters read
 * the app status and current activity back from that same lifecycle-callbacks singleton, so what
 * they report comes from the callbacks that setup registers.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * すべての Application クラスはこのクラスを継承して作成する
 */
public class AIBeaconApplication extends android.app.Application {

    /** アプリ状態 */
    // RETURNED_TO_FOREGROUND: BACKGROUND から FOREGROUND へ復帰した際の一度のみのステータス
    public enum AppStatus {

        /** バックグラウンド */
        BACKGROUND,
        /** バックグラウンドからフォアグラウンドへ復帰 */
        RETURNED_TO_FOREGROUND,
        /** フォアグラウンド */
        FOREGROUND
    }

    /** Application Context */
    static Context applicationContext;

    /** AIBeaconManager インスタンス */
    static AIBeaconManager aiBeaconManagerInstance;

    /**
     * アプリ状態を返す
     *
     * @return AppStatus
     */
    public static AppStatus getAppStatus() {

        AILog.d("invoke");

        // Read from the value kept by the lifecycle-callbacks singleton rather than queried from
        // the system.
        AppStatus appStatus = AIBeaconActivityLifecycleCallbacks.sharedInstance().appStatus;

        AILog.d("appStatus = " + appStatus);

        return appStatus;
    }

    /**
     * 現在のアクティビティを返す
     *
     * @return Activity?
     */
    public static Activity getCurrentActivity() {

        AILog.d("invoke");

        // Taken from the lifecycle-callbacks singleton; the doc marks the result as possibly null.
        Activity currentActivity = AIBeaconActivityLifecycleCallbacks.sharedInstance().currentActivity;

        AILog.d("currentActivity = " + currentActivity);

        return currentActivity;
    }

    /**
     * Application 共通のセットアップ
     *
     * @param application [I] Application
     */
    @Availability(since="1.4.0")
    public static void setup(android.app.Application application) {

        AILog.d("invoke");

        AILog.d("application = " + application);

        // Only the first call stores the context; a later call with another Application keeps the
        // first one.
        if (null == applicationContext) {

            applicationContext = application.getApplicationContext();
        }

        // ActivityLifecycleCallbacks 登録
        application.registerActivityLifecycleCallbacks(AIBeaconActivityLifecycleCallbacks.sharedInstance());

        // AIBeaconManager にアプリ生成を通知
        AIBeaconManager.onCreateApplication(application.getApplicationContext());

        // Bluetooth ON/OFF を受け取る Receiver を登録
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // On N and N_MR1 the filter gets no action, because ACTION_STATE_CHANGED is added only
            // from O; Bluetooth on/off broadcasts reach AIBeaconReceiver through this registration
            // only from O.
            IntentFilter intentFilter = new IntentFilter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                AILog.d("intentFilter: add BluetoothAdapter.ACTION_STATE_CHANGED action");

                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            }

            // Receiver 登録
            AILog.d("register AIBeaconReceiver");
            // Each call to setup registers a new receiver and registers the lifecycle callbacks
            // again.
            application.registerReceiver(new AIBeaconReceiver(), intentFilter);
        }
    }

    /**
     * アプリの起動直後に呼ばれる
     * Activity が生成される前に呼ばれる
     */
    @Override
    public void onCreate() {

        super.onCreate();

        AILog.d("invoke");

        // Subclasses must keep calling super.onCreate so this setup runs before any activity is
        // created.
        setup(this);
    }
}
