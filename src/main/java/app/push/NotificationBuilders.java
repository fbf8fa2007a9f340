/*
 * Creates a platform Notification.Builder bound to a channel id; this constructor exists from API
 * 26.
 */
package app.push;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilders {

    public static Notification.Builder createBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

}
