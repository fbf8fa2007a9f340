// Stand-in for the Repro SDK (not served by a registry): it keeps what the app hands it (setup, user id and
// profiles, events, searches, push tokens and pushes), as the SDK would before sending it to Repro.
package io.repro.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import io.repro.android.tracking.SearchProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Repro {
    public static String sdkToken;
    public static boolean pushNotificationEnabled;
    public static String pushRegistrationId;
    public static String userId;
    public static final Map<String, Object> userProfiles = new HashMap<>();
    public static final List<Object[]> events = new ArrayList<>();
    public static final List<SearchProperties> searches = new ArrayList<>();
    public static final List<String> openedNotifications = new ArrayList<>();
    public static final List<Map<String, String>> receivedPushes = new ArrayList<>();
    public static final List<WebView> trackedWebViews = new ArrayList<>();

    /** Told of each call as it reaches the SDK ("METHOD VALUES"); the start prints it. */
    public static java.util.function.Consumer<String> heard = call -> { };

    private Repro() {
    }

    public static synchronized void setup(Application application, String token) {
        heard.accept("setup " + token);
        sdkToken = token;
    }

    public static synchronized void enablePushNotification() {
        heard.accept("enablePushNotification");
        pushNotificationEnabled = true;
    }

    public static synchronized void setPushRegistrationID(String token) {
        heard.accept("setPushRegistrationID " + token);
        pushRegistrationId = token;
    }

    public static synchronized void setUserID(String id) {
        heard.accept("setUserID " + id);
        userId = id;
    }

    public static synchronized void setStringUserProfile(String key, String value) {
        heard.accept("setStringUserProfile " + key + " " + value);
        userProfiles.put(key, value);
    }

    public static synchronized void setDateUserProfile(String key, Date value) {
        heard.accept("setDateUserProfile " + key + " " + value);
        userProfiles.put(key, value);
    }

    public static synchronized void track(String eventName, Map<String, Object> properties) {
        heard.accept("track " + eventName + " " + properties);
        events.add(new Object[] {eventName, new HashMap<>(properties)});
    }

    public static synchronized void trackSearch(SearchProperties properties) {
        heard.accept("trackSearch " + properties.getContentId() + " " + properties.getSearchString() + " " + properties.getExtras());
        searches.add(properties);
    }

    public static synchronized void trackNotificationOpened(String notificationId) {
        heard.accept("trackNotificationOpened " + notificationId);
        openedNotifications.add(notificationId);
    }

    public static synchronized void markPushNotificationReceived(Context context, Bundle extras) {
        heard.accept("markPushNotificationReceived " + extras);
        Map<String, String> push = new HashMap<>();
        for (String key : extras.keySet()) {
            push.put(key, String.valueOf(extras.get(key)));
        }
        receivedPushes.add(push);
    }

    public static synchronized void markPushNotificationReceived(Context context, Map<String, String> data) {
        heard.accept("markPushNotificationReceived " + data);
        receivedPushes.add(new HashMap<>(data));
    }

    public static synchronized void startWebViewTracking(WebView webView, Object options) {
        heard.accept("startWebViewTracking");
        trackedWebViews.add(webView);
    }
}
