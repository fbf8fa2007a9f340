package jp.co.bradavio.AIBeaconSDK;

import java.util.ArrayList;

/** What the app hears from the SDK: regions, ranging, registration and beacon pushes. */
public interface AIBeaconListener {
    void didEnterRegionOfAiBeacon(AIContactInfo aiBeacon);

    void didExitRegionOfAiBeacon(AIContactInfo aiBeacon);

    void didRangeAiBeacons(ArrayList<AIContactInfo> aiBeacons);

    void registerServiceFailed(String message);

    void registerServiceSucceeded();

    boolean shouldContactNotificationInquiry(AIContactInfo aiBeacon);

    boolean willReceiveNotification(AINotificationData notificationData);

    boolean willShowNotificationMessage(AINotificationData notificationData);
}
