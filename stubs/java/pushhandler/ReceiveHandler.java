// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): what GrowthPush hands a received push to, and the
// callback for when the user opens it.
package pushhandler;

import android.content.Context;
import android.content.Intent;

public abstract class ReceiveHandler {
    public abstract void onReceive(Context context, Intent intent);

    public abstract static class Callback {
        public abstract void onOpen(Context context, Intent intent);
    }
}
