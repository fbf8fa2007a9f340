/*
 * Translucent activity opened from a push notification. With showDialog it lifts itself over the
 * lock screen, wakes the display for ten seconds and shows the message in a PushDialogFragment.
 * Without showDialog it passes its launch intent to the static listener and finishes.
 */
package jp.co.valnonix.quarotia.push;

import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import pushhandler.ReceiveHandler;
import power.PowerHelper;
import app.push.PushDialogFragment;

/**
 * プッシュ通知から起動されるActivity
 *
 * showDialogがtrueの場合は、メッセージをダイアログで表示する。
 * そうでない場合は、登録されているリスナにインテントを渡して終了する。
 * @see PushDialogFragment
 */
public class AlertCustomActivityQuarotia extends FragmentActivity {
    /**
     * Static, so one callback is shared by every instance; it must be set through setListener
     * before the activity starts for onOpen to be called.
     */
    public static ReceiveHandler.Callback listener = null;

    public static ReceiveHandler.Callback getListener() {
        return listener;
    }

    private void showOverKeyguard() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            // ロック画面ではないなら何もしない
            return;
        }
        // ロック画面上に表示し、キーガードを解除する
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void wakeScreen() {
        PowerManager powermanager = PowerHelper.getPowerManager(getApplicationContext());
        if (powermanager == null) {
            return;
        }
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, instead of only
        // keeping an already lit screen on.
        final PowerManager.WakeLock wakeLock = powermanager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getName());
        try {
            wakeLock.acquire();
        } catch (SecurityException e) {
            // Without the wake-lock permission acquire throws; the method then returns and no
            // release is scheduled.
            return;
        }
        // Release runs 10 * 1000 ms = 10 seconds later, on the looper of the thread that called
        // wakeScreen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                wakeLock.release();
            }
        }, 10 * 1000);
    }

    public static void setListener(ReceiveHandler.Callback listener) {
        AlertCustomActivityQuarotia.listener = listener;
    }

    private void showAlertDialog() {
        showOverKeyguard();
        wakeScreen();
        PushDialogFragment pushDialogFragment = new PushDialogFragment();
        Bundle bundle = new Bundle();

        // Only the message extra is forwarded to the dialog as its arguments.
        String message = getIntent().getExtras().getString("message");
        bundle.putString("message", message);

        pushDialogFragment.setArguments(bundle);
        pushDialogFragment.show(getSupportFragmentManager(), getClass().getName());
    }

    @Override
    public void onBackPressed() {
        // 戻るがタップされたら閉じる
        Log.d("finishPUSHALERT","true");
        this.finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, so it comes right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setTheme(android.R.style.Theme_Translucent);

        // A missing showDialog extra reads as false and takes the listener path.
        boolean showDialog = this.getIntent().getExtras().getBoolean("showDialog");
        if (showDialog) {
            showAlertDialog();
        } else {
            if (listener != null) {
                listener.onOpen(this, this.getIntent());
            }
            finish();
        }
    }
}
