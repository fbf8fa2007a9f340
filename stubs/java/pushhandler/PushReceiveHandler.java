// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the usual receive handler: it shows an alert for a
// push and keeps the callback for its opening.
package pushhandler;

import android.content.Context;
import android.content.Intent;

public class PushReceiveHandler extends ReceiveHandler {
    private Callback callback;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showAlert(context, intent);
    }

    /** Without an alert of its own, the push is opened at once. */
    public void showAlert(Context context, Intent intent) {
        if (callback != null) {
            callback.onOpen(context, intent);
        }
    }
}
