/*
 * Handles a confirmed push. It records a launch event, turns the push extras into an intent with
 * DeepLinkResolver, and starts that intent when one results.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PushLaunchReceiver extends pushhandler.ReceiveHandler.Callback {

    public final DeepLinkResolver resolver = new DeepLinkResolver();

    @Override
    public void onOpen(Context context, Intent intent) {
        tracking.Tracker.getInstance().track("Launch via push notification");
        Log.d("debugReceiver","calllback");

        Bundle extras = intent.getExtras();

        Intent newIntent = resolver.resolveIntent(context, extras);

        if (null != newIntent) {
            // NEW_TASK lets the intent start from a context that may not be an activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }
}
