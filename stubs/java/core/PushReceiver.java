// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the base of the SDK's push broadcast receivers.
package core;

import android.content.BroadcastReceiver;

public abstract class PushReceiver extends BroadcastReceiver {
}
