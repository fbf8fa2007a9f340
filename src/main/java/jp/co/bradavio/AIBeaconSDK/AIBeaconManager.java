/*
 * Runs as one eagerly created singleton whose settings init writes to SharedPreferences, so
 * restore can rebuild them when the system starts the SDK's components before the app calls init.
 * Monitoring flows from startAiBeaconMonitoring through a started AIBeaconService whose run
 * completion restarts the low-power BLE scan. The scan reports to AIBeaconReceiver by a
 * PendingIntent, and bleScanResult turns each advertisement into enter, range and exit events for
 * the listener. Throttled server calls keep their last request times in the same preferences, and
 * the monitoring status saved there decides whether a restart resumes scanning.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's entry point: keeps the app's settings, registers the device, runs the BLE scan that
 * detects iBeacons of the service, and tells the listener of regions, ranging and pushes.
 */
public class AIBeaconManager {
    /**
     * Created with the class, so sharedInstance and the static helpers see the same object even
     * before init.
     */
    private static final AIBeaconManager instance = new AIBeaconManager();
    /**
     * The action of the scan PendingIntent under which AIBeaconReceiver gets scan results.
     */
    static final String ACTION_BLE_RECEIVED = "jp.co.bradavio.AIBeaconSDK.action.BLE_RECEIVED";
    /**
     * Preference key recording whether the last startAiBeaconService asked for a foreground
     * service.
     */
    static final String KEY_FOREGROUND_SERVICE = "isForegroundService";
    /**
     * The job id is fixed, so each schedule call replaces the earlier periodic job instead of
     * adding another.
     */
    private static final int RESTART_JOB_ID = 0xA1B;

    Context context;
    private boolean initialized;
    private AIBeaconListener listener;
    /**
     * Set by startAiBeaconService and run once by performAiBeaconServiceRunCompletion.
     */
    private AICallbacks.Callable serviceRunCompletion;
    /**
     * Beacons now in range, keyed by "major-minor". Insertion order makes didRangeAiBeacons list
     * them in the order they entered.
     */
    private final Map<String, AIContactInfo> rangedBeacons = new LinkedHashMap<>();
    /**
     * For each ranged unit, the number of matching results for other units since it was last seen;
     * reset to 0 whenever it is seen.
     */
    private final Map<String, Integer> missedCycles = new HashMap<>();

    String appId;
    String apiKey;
    /**
     * Filled only through setCustomParameter and not written by save, so after a restore it starts
     * empty.
     */
    Map<String, Object> customParameters = new HashMap<>();
    boolean isAutoServiceRegistrationEnabled = AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled;
    boolean isDebugEnabled = AIBeaconManagerInitOption.Defaults.DebugEnabled;
    boolean isPushNotificationEnabled = AIBeaconManagerInitOption.Defaults.PushNotificationEnabled;
    boolean willReceiveNotificationDefault = AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue;
    boolean willShowNotificationMessageDefault = AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue;
    int aiBeaconScanOperationType = AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType;
    int notificationSmallIconId;
    Intent serviceIntent;

    private AIBeaconManager() {
    }

    @PublicAPI(since = "1.4.0")
    public static AIBeaconManager sharedInstance() {
        return instance;
    }

    /** Starts the SDK with the app's credentials and options (AIBeaconManagerInitOption.Keys). */
    @PublicAPI(since = "1.4.0")
    public static void init(Context context, String appId, String apiKey, Map<String, Object> options) {
        // A null options map is treated as empty, so every setting takes its default.
        Map<String, Object> opts = (options != null) ? options : Collections.<String, Object>emptyMap();
        AIBeaconManager manager = instance;
        // The application context is kept rather than the caller's, so the singleton never holds
        // an activity.
        manager.context = context.getApplicationContext();
        manager.appId = appId;
        manager.apiKey = apiKey;
        manager.isPushNotificationEnabled = AIUtils.objectToBoolean(opts.get(AIBeaconManagerInitOption.Keys.PushNotificationEnabled), AIBeaconManagerInitOption.Defaults.PushNotificationEnabled);
        manager.isAutoServiceRegistrationEnabled = AIUtils.objectToBoolean(opts.get(AIBeaconManagerInitOption.Keys.AutoServiceRegistrationEnabled), AIBeaconManagerInitOption.Defaults.AutoServiceRegistrationEnabled);
        manager.isDebugEnabled = AIUtils.objectToBoolean(opts.get(AIBeaconManagerInitOption.Keys.DebugEnabled), AIBeaconManagerInitOption.Defaults.DebugEnabled);
        manager.willReceiveNotificationDefault = AIUtils.objectToBoolean(opts.get(AIBeaconManagerInitOption.Keys.WillReceiveNotificationDefaultReturnValue), AIBeaconManagerInitOption.Defaults.WillReceiveNotificationDefaultReturnValue);
        manager.willShowNotificationMessageDefault = AIUtils.objectToBoolean(opts.get(AIBeaconManagerInitOption.Keys.WillShowNotificationMessageDefaultReturnValue), AIBeaconManagerInitOption.Defaults.WillShowNotificationMessageDefaultReturnValue);
        manager.aiBeaconScanOperationType = AIBeaconScanOperationType.getValidValue(AIUtils.objectToInt(opts.get(AIBeaconManagerInitOption.Keys.AiBeaconScanOperationType), AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType));
        // The notification small icon starts as the app's own icon.
        manager.notificationSmallIconId = manager.context.getApplicationInfo().icon;
        // A listener set earlier through setListener wins; otherwise an Application that
        // implements AIBeaconListener becomes the listener.
        if (manager.listener == null && manager.context instanceof AIBeaconListener) {
            manager.listener = (AIBeaconListener) manager.context;
        }
        // The manager is marked initialized and saved before the network steps, so a restore in
        // this process returns early and a later process can restore these values.
        manager.initialized = true;
        manager.save();

        // After saving, contact collection starts, the service UUID and active-user report refresh
        // if due, registration runs only with auto registration on, and location collection
        // restarts.
        AIContactInfoManager.sharedInstance().startCollectionOfContactInfo();
        manager.refreshServiceUuid();
        manager.sendActiveUserIfDue();
        if (manager.isAutoServiceRegistrationEnabled) {
            manager.transferRegisterService();
        }
        AILocationManager.sharedInstance().restartCollectingLocationInformationAsNecessary();
    }

    static Context getContext() {
        // Falls back to AIBeaconApplication's context while init has not run, so components
        // started by the system still get a context; this can still be null.
        return (instance.context != null) ? instance.context : AIBeaconApplication.applicationContext;
    }

    static Context getApplicationContext() {
        Context context = getContext();
        return (context == null) ? null : context.getApplicationContext();
    }

    static void onCreateApplication(Context context) {
        // Fills only an empty context, so one set by init or restore is never replaced.
        if (instance.context == null) {
            instance.context = context;
        }
    }

    static boolean isInitialized() {
        return instance.initialized;
    }

    /** Brings back the settings of the last init, for a start by the system (service, push, job). */
    static void restore(Context context) {
        // An init already done in this process wins over the stored values.
        if (instance.initialized) {
            return;
        }
        Context restoreContext = (context != null) ? context : AIBeaconApplication.applicationContext;
        SharedPreferences preferences = AIUtils.getSharedPreference(restoreContext);
        // No stored appId means init has not saved settings, so the manager stays uninitialized.
        if (preferences == null || !preferences.contains(infoKey("appId"))) {
            return;
        }
        AIBeaconManager manager = instance;
        manager.context = restoreContext.getApplicationContext();
        manager.appId = preferences.getString(infoKey("appId"), null);
        manager.apiKey = preferences.getString(infoKey("apiKey"), null);
        // Each getter falls back to the field's current value when its key is missing. The two
        // notification defaults and customParameters are not stored, so they keep their initial
        // values.
        manager.isPushNotificationEnabled = preferences.getBoolean(infoKey("isPushNotificationEnabled"), manager.isPushNotificationEnabled);
        manager.isAutoServiceRegistrationEnabled = preferences.getBoolean(infoKey("isAutoServiceRegistrationEnabled"), manager.isAutoServiceRegistrationEnabled);
        manager.isDebugEnabled = preferences.getBoolean(infoKey("isDebugEnabled"), manager.isDebugEnabled);
        manager.aiBeaconScanOperationType = preferences.getInt(infoKey("aiBeaconScanOperationType"), manager.aiBeaconScanOperationType);
        manager.notificationSmallIconId = preferences.getInt(infoKey("notificationSmallIconId"), manager.notificationSmallIconId);
        manager.initialized = true;
    }

    private static String infoKey(String name) {
        return AIDefines.kAIStoreKeyAiBeaconManagerInfoPrefix + name;
    }

    private void save() {
        SharedPreferences preferences = AIUtils.getSharedPreference(context);
        if (preferences == null) {
            return;
        }
        // commit writes synchronously, so the values are stored before init continues.
        preferences.edit()
                .putString(infoKey("appId"), appId)
                .putString(infoKey("apiKey"), apiKey)
                .putBoolean(infoKey("isPushNotificationEnabled"), isPushNotificationEnabled)
                .putBoolean(infoKey("isAutoServiceRegistrationEnabled"), isAutoServiceRegistrationEnabled)
                .putBoolean(infoKey("isDebugEnabled"), isDebugEnabled)
                .putInt(infoKey("aiBeaconScanOperationType"), aiBeaconScanOperationType)
                .putInt(infoKey("notificationSmallIconId"), notificationSmallIconId)
                .commit();
    }

    @PublicAPI(since = "1.4.0")
    public void setListener(AIBeaconListener listener) {
        this.listener = listener;
    }

    // region registration

    /** Registers the device with its FCM token: at most daily, or at once when the token, OS or SDK changed. */
    void transferRegisterService() {
        final Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // A stored token is used directly; only without one is a new token fetched,
        // asynchronously.
        String storedToken = AIUtils.getStoredFcmRegistrationToken(ctx);
        if (!AIUtils.isEmpty(storedToken)) {
            registerService(ctx, storedToken);
            return;
        }
        AIFCMHelper.getRegistrationToken(AIFCMHelper.getSenderId(), (token, error) -> {
            // A null or empty token is reported to the listener as a failure, and nothing is
            // stored.
            if (AIUtils.isEmpty(token)) {
                notifyRegisterServiceFailed("registration token is empty");
                return;
            }
            AIUtils.storeFcmRegistrationToken(token);
            registerService(ctx, token);
        });
    }

    private void registerService(Context ctx, final String token) {
        final SharedPreferences preferences = AIUtils.getSharedPreference(ctx);
        // True when the token, the OS release or the SDK version differs from the values saved
        // after the last successful registration. With nothing saved, getString gives null and
        // every comparison differs.
        boolean changed = !token.equals(preferences.getString(AIDefines.kAIStoreKeyOldRegistrationToken, null))
                || !Build.VERSION.RELEASE.equals(preferences.getString(AIDefines.kAIStoreKeyOldOsVersion, null))
                || !AIDefines.kAISdkVersion.equals(preferences.getString(AIDefines.kAIStoreKeyOldSdkVersion, null));
        // With no saved time, the default 0 makes elapsed the whole current epoch time, so a first
        // registration is never throttled.
        long elapsed = System.currentTimeMillis() - preferences.getLong(AIDefines.kStoreKeyRegisterServiceApiLastRequestTime, 0);
        // Skips only when nothing changed and fewer than the interval's seconds have passed.
        if (!changed && elapsed < AIDefines.kAIRegisterServiceApiRequestInterval * 1000) {
            return;
        }
        AIAPIRequest.registerService(token, error -> {
            if (error != null) {
                notifyRegisterServiceFailed(error.getMessage());
                return;
            }
            // These values are saved only on success, so a failed request is tried again on the
            // next call.
            preferences.edit()
                    .putString(AIDefines.kAIStoreKeyOldRegistrationToken, token)
                    .putString(AIDefines.kAIStoreKeyOldOsVersion, Build.VERSION.RELEASE)
                    .putString(AIDefines.kAIStoreKeyOldSdkVersion, AIDefines.kAISdkVersion)
                    .putLong(AIDefines.kStoreKeyRegisterServiceApiLastRequestTime, System.currentTimeMillis())
                    .commit();
            if (listener != null) {
                listener.registerServiceSucceeded();
            }
            // Custom parameters set before registration are sent again once it succeeds.
            if (!customParameters.isEmpty()) {
                AIAPIRequest.sendCustomParameters(null);
            }
        });
    }

    private void notifyRegisterServiceFailed(String message) {
        if (listener != null) {
            listener.registerServiceFailed(message);
        }
    }

    /** Fetches the service's beacon UUID, at most hourly. */
    private void refreshServiceUuid() {
        final SharedPreferences preferences = AIUtils.getSharedPreference(getContext());
        long elapsed = System.currentTimeMillis() - preferences.getLong(AIDefines.kAIStoreKeyAiBeaconServiceUuidLastUpdatedTime, 0);
        // Skipped until the interval's seconds have passed since the last stored UUID. A failed
        // fetch stores no time, so the next call tries again.
        if (elapsed < AIDefines.kAIGetInfoApiRequestInterval * 1000) {
            return;
        }
        AIAPIRequest.getAIBeaconServiceUUID(uuid -> {
            if (uuid != null) {
                preferences.edit()
                        .putString(AIDefines.kAIStoreKeyAiBeaconServiceUuid, uuid)
                        .putLong(AIDefines.kAIStoreKeyAiBeaconServiceUuidLastUpdatedTime, System.currentTimeMillis())
                        .commit();
            }
        });
    }

    private String serviceUuid() {
        SharedPreferences preferences = AIUtils.getSharedPreference(getContext());
        // The default UUID applies until a fetch succeeds, or when preferences are unavailable.
        // bleScanResult compares against this value ignoring case.
        return (preferences == null) ? AIDefines.kAIDefaultAiBeaconServiceUuid
                : preferences.getString(AIDefines.kAIStoreKeyAiBeaconServiceUuid, AIDefines.kAIDefaultAiBeaconServiceUuid);
    }

    /** Tells the service that this user is active, at most weekly. */
    private void sendActiveUserIfDue() {
        final SharedPreferences preferences = AIUtils.getSharedPreference(getContext());
        long elapsed = System.currentTimeMillis() - preferences.getLong(AIDefines.kAIStoreKeyActiveUserInfoSendApiLastRequestTime, 0);
        // Uses the same throttle pattern with kAIActiveUserCheckInterval seconds; the time is
        // saved only when the report succeeds.
        if (elapsed < AIDefines.kAIActiveUserCheckInterval * 1000L) {
            return;
        }
        AIAPIRequest.sendActiveUser(error -> {
            if (error == null) {
                preferences.edit().putLong(AIDefines.kAIStoreKeyActiveUserInfoSendApiLastRequestTime, System.currentTimeMillis()).commit();
            }
        });
    }

    @PublicAPI(since = "1.4.0")
    public void setCustomParameter(String key, Object value) {
        customParameters.put(key, value);
        // Each call starts a send with no completion callback, whether or not registration has
        // happened.
        AIAPIRequest.sendCustomParameters(null);
    }

    // endregion

    // region monitoring

    /** Starts monitoring once the required permissions are granted; asks for them otherwise. */
    @PublicAPI(since = "1.4.0")
    public void startAiBeaconMonitoring() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // Without the permissions, this only asks for them, through the current activity if there
        // is one, and returns. Monitoring starts on a later call once they are granted.
        if (!AIBeaconPermissions.checkRequiredPermissions(ctx, 0)) {
            Activity activity = AIBeaconApplication.getCurrentActivity();
            AIBeaconPermissions.requestPermission((activity != null) ? activity : ctx, 0);
            return;
        }
        // Starting is saved first; it becomes Started only when restartAiBeaconDetection actually
        // begins a scan.
        saveMonitoringStatus(AIBeaconMonitoringStatus.Starting);
        refreshServiceUuid();
        // restartAiBeaconDetection becomes the stored completion and runs when
        // performAiBeaconServiceRunCompletion is called.
        startAiBeaconService(false, this::restartAiBeaconDetection);
        // The job that restarts monitoring in the foreground service.
        ctx.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(RESTART_JOB_ID,
                new ComponentName(ctx, AIBeaconJobService.class)).setPeriodic(15 * 60 * 1000L).build());
    }

    static void startAiBeaconService(boolean foreground, AICallbacks.Callable done) {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        AIUtils.getSharedPreference(ctx).edit().putBoolean(KEY_FOREGROUND_SERVICE, foreground).commit();
        // A completion already waiting is replaced, so only the latest one runs.
        instance.serviceRunCompletion = done;
        Intent intent = new Intent(ctx, AIBeaconService.class);
        // A foreground start needs Android O or later. Below that, or when foreground is false, a
        // plain startService is used.
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(intent);
        } else {
            ctx.startService(intent);
        }
        // Kept so that stopAiBeaconMonitoring can stop the same service.
        instance.serviceIntent = intent;
    }

    void performAiBeaconServiceRunCompletion() {
        // Cleared before the call, so each completion runs at most once, even if it starts the
        // service again.
        AICallbacks.Callable done = serviceRunCompletion;
        serviceRunCompletion = null;
        if (done != null) {
            done.call();
        }
    }

    /** Starts the BLE scan whose results come to AIBeaconReceiver. */
    void restartAiBeaconDetection() {
        Context ctx = getContext();
        BluetoothLeScanner scanner = scanner(ctx);
        if (scanner == null) {
            return;
        }
        try {
            // Low-power mode with no filters delivers every nearby advertisement; bleScanResult
            // keeps only iBeacons with the service UUID.
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
            scanner.startScan(Collections.<ScanFilter>emptyList(), settings, scanIntent(ctx));
            // Started is saved only after startScan returns. With Bluetooth off (no scanner) or a
            // SecurityException, the saved status is left as it was.
            saveMonitoringStatus(AIBeaconMonitoringStatus.Started);
        } catch (SecurityException e) {
            AILog.w("scan not permitted: " + e.getMessage());
        }
    }

    void stopCycleAiBeaconDetection() {
        Context ctx = getContext();
        BluetoothLeScanner scanner = scanner(ctx);
        if (scanner == null) {
            return;
        }
        try {
            // scanIntent builds an equal PendingIntent (same target, action and request code 0),
            // so this stops the scan that startScan began.
            scanner.stopScan(scanIntent(ctx));
        } catch (SecurityException e) {
            AILog.w("scan not permitted: " + e.getMessage());
        }
    }

    /** Restarts the scan when monitoring is on (Bluetooth back on, app back in front). */
    void restartAiBeaconMonitoring() {
        // Acts only when the saved status is Started; Starting and Stopped leave the scan
        // untouched.
        if (!AIBeaconMonitoringStatus.Started.equals(monitoringStatus())) {
            return;
        }
        stopCycleAiBeaconDetection();
        restartAiBeaconDetection();
    }

    void stopAiBeaconMonitoring(boolean stopService) {
        stopCycleAiBeaconDetection();
        saveMonitoringStatus(AIBeaconMonitoringStatus.Stopped);
        Context ctx = getContext();
        // serviceIntent is set only by startAiBeaconService in this process, so without such a
        // start the service is not stopped here even when asked.
        if (stopService && ctx != null && serviceIntent != null) {
            ctx.stopService(serviceIntent);
        }
    }

    private static BluetoothLeScanner scanner(Context ctx) {
        BluetoothManager bluetoothManager = (ctx == null) ? null : (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // No Bluetooth service, no adapter, or Bluetooth switched off all give null, and the
        // callers then do nothing.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null || !bluetoothManager.getAdapter().isEnabled()) {
            return null;
        }
        return bluetoothManager.getAdapter().getBluetoothLeScanner();
    }

    private static PendingIntent scanIntent(Context ctx) {
        Intent intent = new Intent(ctx, AIBeaconReceiver.class).setAction(ACTION_BLE_RECEIVED);
        // Mutable so the system can add the scan results to the delivered intent;
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for start and stop.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private String monitoringStatus() {
        // An unset status reads as Stopped.
        return AIUtils.getSharedPreference(getContext()).getString(AIDefines.kAIStoreKeyAiBeaconMonitoringStatus, AIBeaconMonitoringStatus.Stopped);
    }

    private void saveMonitoringStatus(String status) {
        SharedPreferences preferences = AIUtils.getSharedPreference(getContext());
        if (preferences != null) {
            preferences.edit().putString(AIDefines.kAIStoreKeyAiBeaconMonitoringStatus, status).commit();
        }
    }

    /**
     * One BLE advertisement: an iBeacon of the service's UUID enters, ranges and is stored as a
     * contact; beacons not seen for kAIAiBeaconRegionExitDecisionCount results exit.
     */
    void bleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Advertisements that are not iBeacons, or that carry another UUID, are dropped before any
        // state changes.
        IBeacon beacon = IBeacon.parse(scanRecord);
        if (beacon == null || !beacon.uuid.equalsIgnoreCase(serviceUuid())) {
            return;
        }
        long now = System.currentTimeMillis();
        // The unit id keys both maps; for example, major 1 and minor 20 give "1-20".
        String unitId = beacon.major + "-" + beacon.minor;
        // Iterates over a copy of the keys, because exited beacons are removed from the map inside
        // the loop.
        for (String other : new ArrayList<>(rangedBeacons.keySet())) {
            if (other.equals(unitId)) {
                continue;
            }
            // Each matching result for another unit adds one miss to every other ranged unit. With
            // an exit count of 3, for example, unit A exits on the third result for other units in
            // a row; a result for A resets it below.
            int missed = missedCycles.merge(other, 1, Integer::sum);
            if (missed >= AIDefines.kAIAiBeaconRegionExitDecisionCount) {
                AIContactInfo exited = rangedBeacons.remove(other);
                missedCycles.remove(other);
                exited.exitedTime = now;
                exited.stayedTime = now - exited.enteredTime;
                if (listener != null) {
                    listener.didExitRegionOfAiBeacon(AIContactInfo.make(exited));
                }
            }
        }

        AIContactInfo info = rangedBeacons.get(unitId);
        boolean entered = (info == null);
        if (entered) {
            // While the maximum number of units is ranged, a new beacon is ignored. The misses
            // above are already counted, so other beacons can still exit and make room.
            if (rangedBeacons.size() >= AIDefines.kAIAiBeaconMonitoringMaxNumber) {
                return;
            }
            info = new AIContactInfo();
            info.proximityUUID = beacon.uuid;
            info.major = beacon.major;
            info.minor = beacon.minor;
            info.unitId = unitId;
            info.beaconId = beacon.uuid + ":" + unitId;
            info.enteredTime = now;
            // A new beacon starts at unknown proximity, so its first lastProximity is unknown.
            info.proximity = AIDefines.kAIAiBeaconProximityUnknown;
            rangedBeacons.put(unitId, info);
        }
        missedCycles.put(unitId, 0);
        // Distance and proximity are updated on every result, with the previous proximity kept in
        // lastProximity.
        info.accuracy = beacon.accuracy(rssi);
        info.lastProximity = info.proximity;
        info.proximity = proximityOf(info.accuracy);
        info.rssi = rssi;
        info.time = now;
        info.stayedTime = now - info.enteredTime;

        if (entered) {
            if (listener != null) {
                listener.didEnterRegionOfAiBeacon(AIContactInfo.make(info));
            }
            // Only on entry does the listener decide whether contact info goes to the server, and
            // its answer is kept in the properties. Without a listener, nothing is sent.
            boolean inquiry = (listener != null) && listener.shouldContactNotificationInquiry(AIContactInfo.make(info));
            Map<String, Object> properties = new HashMap<>();
            properties.put("isNotificationSendToApp", inquiry);
            info.setProperties(properties);
            if (inquiry) {
                AIAPIRequest.sendContactInfo(AIContactInfo.make(info), null);
            }
        }
        if (listener != null) {
            // The whole ranged list, including the beacon just updated, is reported after every
            // matching result.
            ArrayList<AIContactInfo> ranged = new ArrayList<>();
            for (AIContactInfo each : rangedBeacons.values()) {
                ranged.add(AIContactInfo.make(each));
            }
            listener.didRangeAiBeacons(ranged);
        }
        // Every matching result goes to AIContactInfoManager, not only entries.
        AIContactInfoManager.collectContactInfo(AIContactInfo.make(info));
    }

    /**
     * Maps the distance estimate to a proximity: -1 gives unknown, 0.3 immediate, 4.0 near and 4.1
     * far.
     */
    private static int proximityOf(double accuracy) {
        if (accuracy < 0) {
            return AIDefines.kAIAiBeaconProximityUnknown;
        }
        if (accuracy < 0.5) {
            return AIDefines.kAIAiBeaconProximityImmediate;
        }
        return (accuracy <= 4.0) ? AIDefines.kAIAiBeaconProximityNear : AIDefines.kAIAiBeaconProximityFar;
    }

    /** An iBeacon advertisement: Apple's manufacturer data (0x004C) of type 0x02, length 0x15. */
    static final class IBeacon {
        final String uuid;
        final int major;
        final int minor;
        /**
         * Read as a signed byte, and used by accuracy as the reference strength.
         */
        final int txPower;

        private IBeacon(String uuid, int major, int minor, int txPower) {
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.txPower = txPower;
        }

        static IBeacon parse(byte[] record) {
            int index = 0;
            while (record != null && index < record.length) {
                // Walks the advertising structures. Each starts with a length byte that counts the
                // type byte and the data, so the next one begins length + 1 bytes further on.
                int length = record[index] & 0xff;
                // A zero length, or a structure running past the end, stops parsing, so no read
                // below goes out of bounds.
                if (length == 0 || index + length >= record.length) {
                    break;
                }
                int type = record[index + 1] & 0xff;
                int data = index + 2;
                // length >= 26 guarantees that the data bytes read below, up to data + 24, lie
                // inside this structure.
                if (type == 0xff && length >= 26
                        && (record[data] & 0xff) == 0x4c && record[data + 1] == 0x00
                        && record[data + 2] == 0x02 && record[data + 3] == 0x15) {
                    StringBuilder hex = new StringBuilder();
                    // The 16 UUID bytes become 32 upper-case hex digits, which are passed to
                    // AIUtils.adjustUUID.
                    for (int i = 0; i < 16; i++) {
                        hex.append(String.format(Locale.US, "%02X", record[data + 4 + i]));
                    }
                    // Major and minor are big-endian unsigned 16-bit values; bytes 0x01 and 0x02
                    // give 258.
                    int major = ((record[data + 20] & 0xff) << 8) | (record[data + 21] & 0xff);
                    int minor = ((record[data + 22] & 0xff) << 8) | (record[data + 23] & 0xff);
                    return new IBeacon(AIUtils.adjustUUID(hex.toString()), major, minor, record[data + 24]);
                }
                index += length + 1;
            }
            return null;
        }

        /** Estimated distance in metres from the signal strength; -1 when unknown. */
        double accuracy(int rssi) {
            // A zero rssi or power gives no estimate, returned as -1, which maps to unknown
            // proximity.
            if (rssi == 0 || txPower == 0) {
                return -1;
            }
            double ratio = rssi * 1.0 / txPower;
            // rssi -50 with power -59 gives a ratio of 0.847 and about 0.19 m (immediate). rssi
            // -70 gives a ratio of 1.186 and about 3.46 m (near).
            return (ratio < 1.0) ? Math.pow(ratio, 10) : 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
        }
    }

    // endregion

    // region notifications

    /** Fetches a beacon push's detail and shows it when the listener agrees. */
    void getNotificationDetail(final String placeId, final int num) {
        // placeId is turned into an int for the request, or 0 if it cannot be. The original string
        // goes into the notification and its id.
        AIAPIRequest.getPushNotificationDetail(AIUtils.objectToInt(placeId, 0), num, (detail, error) -> {
            if (error != null || detail == null) {
                return;
            }
            AINotificationData data = new AINotificationData();
            data.title = AIUtils.objectToNonNullString(detail.get("title"));
            data.message = AIUtils.objectToNonNullString(detail.get("message"));
            // A missing, empty, non-string or malformed url leaves data.url null, so the
            // notification then opens the app.
            try {
                data.url = AIUtils.isEmpty((String) detail.get("url")) ? null : new URL((String) detail.get("url"));
            } catch (MalformedURLException | ClassCastException e) {
                data.url = null;
            }
            // Without a listener, the defaults given to init decide; with one, its answers are
            // used instead.
            boolean receive = (listener != null) ? listener.willReceiveNotification(data) : willReceiveNotificationDefault;
            if (!receive) {
                return;
            }
            boolean show = (listener != null) ? listener.willShowNotificationMessage(data) : willShowNotificationMessageDefault;
            // A push that is received but not shown ends here.
            if (show) {
                Bundle bundle = new Bundle();
                AIUtils.putToBundle(bundle, "title", data.title);
                AIUtils.putToBundle(bundle, "message", data.message);
                AIUtils.putToBundle(bundle, "placeId", placeId);
                AIUtils.putToBundle(bundle, "num", num);
                AIUtils.putToBundle(bundle, "smallIconId", notificationSmallIconId);
                if (data.url != null) {
                    AIUtils.putToBundle(bundle, "url", data.url.toString());
                }
                showNotificationBar(getContext(), bundle);
            }
        });
    }

    static void createNotificationChannel(Context context, String channelId, String channelName) {
        // Channels exist only from Android O. Creating an existing channel again does not add a
        // second one, so this runs before every post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    static Notification createNotification(Context context, String title, String text, int smallIconId, Bitmap largeIcon,
                                           PendingIntent contentIntent, String channelId) {
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(smallIconId)
                .setLargeIcon(largeIcon)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }

    /** Posts a beacon push on the SDK's push channel; its tap opens the push's URL, or the app. */
    static void showNotificationBar(Context context, Bundle options) {
        createNotificationChannel(context, AIDefines.kAIPushNotificationChannelId, AIDefines.kAIPushNotificationChannelName);
        String url = options.getString("url");
        Intent intent = (url != null) ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // With no launch intent for the package, an empty intent is used, so getActivity still
        // gets an intent.
        if (intent == null) {
            intent = new Intent();
        }
        // The id comes from placeId and num, as in "12,3". A later push for the same place and
        // number replaces the earlier notification, and FLAG_UPDATE_CURRENT updates its intent.
        int id = (options.getString("placeId", "") + "," + options.getInt("num")).hashCode();
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon comes from the bundle, else the saved one, and 0 falls back to the app icon.
        // The title falls back to AIUtils.getAppName.
        int smallIconId = options.getInt("smallIconId", instance.notificationSmallIconId);
        Notification notification = createNotification(context, options.getString("title", AIUtils.getAppName(context, "")),
                options.getString("message", ""), (smallIconId != 0) ? smallIconId : context.getApplicationInfo().icon, null,
                contentIntent, AIDefines.kAIPushNotificationChannelId);
        context.getSystemService(NotificationManager.class).notify(id, notification);
    }

    // endregion
}
