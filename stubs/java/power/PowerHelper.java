// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): its power manager helper.
package power;

import android.content.Context;
import android.os.PowerManager;

public final class PowerHelper {
    private PowerHelper() {
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }
}
