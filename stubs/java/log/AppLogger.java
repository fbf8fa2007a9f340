// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the SDK's logger.
package log;

import android.util.Log;

public class AppLogger {
    private static final AppLogger instance = new AppLogger();

    public static AppLogger getInstance() {
        return instance;
    }

    public void info(String message) {
        Log.i("GrowthPush", message);
    }
}
