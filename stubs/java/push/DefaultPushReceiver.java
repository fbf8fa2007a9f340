// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the SDK's push receiver. A registration result is
// kept as the device's registration; a push goes to the receive handler the app set.
package push;

import android.content.Context;
import android.content.Intent;

import com.growthpush.GrowthPush;

import pushhandler.ReceiveHandler;

public class DefaultPushReceiver extends core.PushReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                GrowthPush.getInstance().setRegistrationId(registrationId);
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
            ReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();
            if (handler != null && GrowthPush.getInstance().isInitializedFor(context)) {
                handler.onReceive(context, intent);
            }
        }
    }
}
