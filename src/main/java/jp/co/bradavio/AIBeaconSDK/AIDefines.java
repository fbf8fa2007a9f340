/*
 * Holds the SDK's shared constants: its version string, server endpoint URLs built by appending
 * paths to two base URLs, keys for stored values, beacon limits and proximity codes, notification
 * channel names, and request intervals. The class is never instantiated, and its members are read
 * statically from the rest of the package.
 */
package jp.co.bradavio.AIBeaconSDK;

class AIDefines {

    static final String kAISdkVersion = "1.11.0";

    static final String kAINodeServerApiBaseUrl = "https://node.sdk-service.example:47607/";
    /**
     * Every node endpoint is the base URL plus a path, so changing the base moves all of them;
     * each path keeps its trailing slash.
     */
    static final String kAINodeServerApiEndpointGetInfo = kAINodeServerApiBaseUrl + "Get/";
    static final String kAINodeServerApiEndpointSendMultipleContactInfo = kAINodeServerApiBaseUrl + "Ble/post-ib/";
    static final String kAINodeServerApiEndpointRegisterService = kAINodeServerApiBaseUrl + "Areg/";
    static final String kAINodeServerApiEndpointSendCustomParameters = kAINodeServerApiBaseUrl + "Areg/custom-params/";
    static final String kAINodeServerApiEndpointSendActiveUserInfo = kAINodeServerApiBaseUrl + "Ping/";
    static final String kAINodeServerApiEndpointResetGlobalNotification = kAINodeServerApiBaseUrl + "Apush/reset-global-notification/";
    static final String kAINodeServerApiEndpointStopGlobalNotification = kAINodeServerApiBaseUrl + "Apush/stop-global-notification/";
    static final String kAINodeServerApiEndpointSendContactInfo = kAINodeServerApiBaseUrl + "Ab/";
    static final String kAINodeServerApiEndpointSendLocationInformation = kAINodeServerApiBaseUrl + "Gps/post-location/";
    static final String kAINodeServerApiEndpointGetLocationInformationCollectionControl = kAINodeServerApiBaseUrl + "Gps/get-control/";

    static final String kAIDefaultAiBeaconServiceUuid = "00000000-0000-0000-0000-000000000000";
    /**
     * Store keys mix readable names with opaque strings. A key's text is what identifies an entry,
     * so altering one stops it matching an entry saved under the old text.
     */
    static final String kAIStoreKeyAAID = "mA6SZVdQtyg95hy8";
    static final String kAIStoreKeyAndroidId = "b6T3EF29BcGUu3mE";
    static final String kAIStoreKeyAiBeaconServiceUuid = "J3YapbdT6QDyPj9r";
    static final String kAIStoreKeyAiBeaconServiceUuidLastUpdatedTime = "AiBeaconServiceUuidLastUpdatedTime";
    static final String kAIStoreKeyAiBeaconMonitoringStatus = "AiBeaconMonitoringStatus";
    static final int kAIAiBeaconMonitoringMaxNumber = 19;
    static final int kAIAiBeaconRegionExitDecisionCount = 5;
    /**
     * Proximity codes run from 0 to 3: unknown, then immediate, near and far in order of growing
     * distance.
     */
    static final int kAIAiBeaconProximityUnknown = 0;
    static final int kAIAiBeaconProximityImmediate = 1;
    static final int kAIAiBeaconProximityNear = 2;
    static final int kAIAiBeaconProximityFar = 3;
    /**
     * 255 sets all eight low bits, so every flag is on by default.
     */
    static final int kAIDefaultAIBeaconPushNotificationFlags = 255;
    static final String kAIStoreKeyAiBeaconPushNotificationFlags = "AiBeaconPushNotificationFlags";
    static final String kAIStoreKeyAndroidUuid = "AndroidUUID";
    static final String kAIStoreKeyUuidFromFixedMacAddress = "8Dj6yz1nM2w55rqo";
    static final String kAIStoreKeyOldRegistrationToken = "OldRegistrationToken";
    static final String kAIStoreKeyOldOsVersion = "OldOsVersion";
    static final String kAIStoreKeyOldSdkVersion = "OldSdkVersion";
    static final String kAIModuleName = "AIBeaconSDK";
    /**
     * Also prefixes the name of AIDatabaseManager's worker thread.
     */
    static final String kAIPackageName = "jp.co.bradavio.AIBeaconSDK";
    static final String kAIStoreKeyActiveUserInfoSendApiLastRequestTime = "ActiveUserInfoSendApiLastRequestTime";
    /**
     * 86400 seconds in a day times 7, giving one week in seconds: 604800.
     */
    static final int kAIActiveUserCheckInterval = (86400 * 7);
    static final String kAIPushNotificationChannelId = "aibeacon_push";
    /**
     * Display name of the notification channel, written in Japanese; the channel id above is a
     * separate value.
     */
    static final String kAIPushNotificationChannelName = "プッシュ通知";
    static final String kAIPushServerApiBaseUrl = "https://push.sdk-service.example/";
    /**
     * Push endpoints are built from a second base URL, separate from the node server's.
     */
    static final String kAIPushServerApiEndpointGetPushNotificationDetail = kAIPushServerApiBaseUrl + "Sns/get-detail/";
    static final String kStoreKeyRegisterServiceApiLastRequestTime = "RegisterServiceApiLastRequestTime";
    /**
     * One day in seconds, 86400; the get-info interval below is one hour, 3600.
     */
    static final long kAIRegisterServiceApiRequestInterval = (60 * 60 * 24);
    static final long kAIGetInfoApiRequestInterval = (60 * 60);
    static final String kAIStoreKeyStoredFcmRegistrationToken = "StoredFcmRegistrationToken";
    /**
     * Ends with a dot so that a suffix can be joined directly to form a full key.
     */
    static final String kAIStoreKeyAiBeaconManagerInfoPrefix = "AIBeaconManager.info.";

    /**
     * Private constructor: the class only holds constants.
     */
    private AIDefines() {
    }
}
