package jp.co.valnonix.quarotia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import core.PushReceiver;

import push.DefaultPushReceiver;

public class CustomGrowthPushBroadcastReceiver extends BroadcastReceiver {

    public PushReceiver delegate;

    /**
     * Each instance creates its own default delegate. The field is public so it can be replaced.
     */
    public CustomGrowthPushBroadcastReceiver() {
        Log.d("debugReceiver","fromParent");
        delegate = new DefaultPushReceiver();
    }

    public final void handleIntent(Context context, Intent intent) {
        // 何もしない
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("debugReceiver","onReceive" + " action="+intent.getAction());
        // RECEIVE intents go to handleIntent, which is final and does nothing, so those messages
        // get no further handling here; every other action goes on to the delegate.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleIntent(context,intent);
        } else {
            delegate.onReceive(context, intent);
        }
    }

    @Override
    public IBinder peekService(Context context, Intent intent) {
        Log.d("debugReceiver","peekServices");
        // Returns no binder for RECEIVE intents. Other actions keep the platform behaviour.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleIntent(context,intent);
            return null;
        } else {
            return super.peekService(context,intent);

        }
    }
}
