/*
 * Activity without UI that turns a notification's extras into a target intent through
 * DeepLinkResolver, starts it in a new task and finishes.
 */
package jp.co.valnonix.quarotia.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import log.AppLogger;

import app.push.DeepLinkResolver;

/**
 * プッシュ通知から起動され、通知の内容に応じた画面を開くActivity
 */
public class CustomGrowthPushNotificationIntent extends Activity {

    public final DeepLinkResolver launcher = new DeepLinkResolver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.getInstance().info("Launch via push notification");
        Intent intent = launcher.resolveIntent(getBaseContext(), getIntent().getExtras());
        // A null result means there is nothing to open; the activity still finishes.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        this.finish();
    }
}
