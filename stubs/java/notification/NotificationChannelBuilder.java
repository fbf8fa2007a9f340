// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): its notification channel helper.
package notification;

import android.app.NotificationChannel;

public final class NotificationChannelBuilder {
    private NotificationChannelBuilder() {
    }

    public static NotificationChannel create(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
