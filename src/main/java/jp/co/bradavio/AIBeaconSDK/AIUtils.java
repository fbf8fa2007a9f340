package jp.co.bradavio.AIBeaconSDK;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

/** Static helpers of the SDK: conversions, JSON, preferences, device ids and permissions. */
final class AIUtils {
    private AIUtils() {
    }

    /** Reads a boolean flag of the app's BuildConfig; false when there is none. */
    static boolean getBuildConfigBoolean(String name) {
        Context context = AIBeaconApplication.applicationContext;
        if (context == null) {
            return false;
        }
        try {
            return Class.forName(context.getPackageName() + ".BuildConfig").getField(name).getBoolean(null);
        } catch (Exception e) {
            return false;
        }
    }

    /** "Class#method(line)" of the caller stackLevel frames above the logging call. */
    static String getMetaInfo(int stackLevel) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        int index = Math.min(stackLevel + 2, trace.length - 1);
        StackTraceElement element = trace[index];
        return element.getClassName() + "#" + element.getMethodName() + "(" + element.getLineNumber() + ")";
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static HashMap<String, Object> objectToHashMap(Object object) {
        return objectToHashMap(object, null);
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> objectToHashMap(Object object, HashMap<String, Object> defaultValue) {
        return (object instanceof HashMap) ? (HashMap<String, Object>) object : defaultValue;
    }

    @SuppressWarnings("unchecked")
    static List<Object> objectToList(Object object) {
        return (object instanceof List) ? (List<Object>) object : null;
    }

    static String objectToNonNullString(Object object) {
        return (object == null) ? "" : object.toString();
    }

    static int objectToInt(Object object, int defaultValue) {
        return (int) objectToLong(object, defaultValue);
    }

    static long objectToLong(Object object, long defaultValue) {
        if (object instanceof Number) {
            return ((Number) object).longValue();
        }
        try {
            return (object == null) ? defaultValue : Long.parseLong(object.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static double objectToDouble(Object object, double defaultValue) {
        if (object instanceof Number) {
            return ((Number) object).doubleValue();
        }
        try {
            return (object == null) ? defaultValue : Double.parseDouble(object.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static boolean objectToBoolean(Object object, boolean defaultValue) {
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        if (object instanceof Number) {
            return ((Number) object).intValue() != 0;
        }
        if (object instanceof String) {
            String text = ((String) object).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0")) {
                return false;
            }
        }
        return defaultValue;
    }

    static long doubleToLong(double value) {
        return (long) value;
    }

    @SuppressWarnings("unchecked")
    static <T> T uncheckedCast(Object object) {
        return (T) object;
    }

    static HashMap<String, Object> jsonToMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(json.get(key)));
        }
        return map;
    }

    static List<Object> jsonToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return jsonToList((JSONArray) value);
        }
        return (value == JSONObject.NULL) ? null : value;
    }

    static byte[] compressGzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    /** A UUID of 32 hex digits, with or without the four hyphens. */
    static boolean validateUUID(String text) {
        return text != null && text.trim().matches("(?i)[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}");
    }

    /** The UUID in upper case with its hyphens. */
    static String adjustUUID(String text) {
        String hex = text.trim().replace("-", "").toUpperCase(Locale.US);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** The same origin always gives the same UUID; an empty origin gives "". */
    static String genUUID(String origin) {
        if (isEmpty(origin)) {
            return "";
        }
        return UUID.nameUUIDFromBytes(origin.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase(Locale.US);
    }

    static SharedPreferences getSharedPreference(Context context) {
        return (context == null) ? null : context.getSharedPreferences(AIDefines.kAIPackageName, Context.MODE_PRIVATE);
    }

    static String getAndroidId(Context context, String defaultValue) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return isEmpty(androidId) ? defaultValue : androidId;
    }

    static String getAppName(Context context, String defaultValue) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    static Uri getPackageNameUri(Context context, String defaultValue) {
        return Uri.parse("package:" + ((context == null) ? defaultValue : context.getPackageName()));
    }

    /** Looks the advertising id up off the calling thread; completion gets null when there is none. */
    static void getAdId(final Context context, final AICallbacks.WithString completion) {
        new Thread(() -> {
            String adId = null;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (!info.isLimitAdTrackingEnabled()) {
                    adId = info.getId();
                }
            } catch (Exception e) {
                AILog.d("no advertising id: " + e);
            }
            completion.call(adId);
        }).start();
    }

    static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean checkPermissions(Context context, String[] permissions) {
        return getNotGrantedPermissions(context, permissions).length == 0;
    }

    static String[] getNotGrantedPermissions(Context context, String[] permissions) {
        List<String> notGranted = new ArrayList<>();
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                notGranted.add(permission);
            }
        }
        return notGranted.toArray(new String[0]);
    }

    /** Asks for the permissions when the context is an activity; the result comes to its onRequestPermissionsResult. */
    static void requestPermission(Context context, String[] permissions, int requestCode, Object listener, Object options) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
        }
    }

    static boolean isAllGrantedPermissions(String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || permissions.length != grantResults.length) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static boolean existsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Runs block on a new thread and waits for it to end. */
    static void performSyncOnOtherThread(AICallbacks.Callable block) {
        Thread thread = new Thread(block::call);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void storeFcmRegistrationToken(String token) {
        SharedPreferences preferences = getSharedPreference(AIBeaconManager.getContext());
        if (preferences != null) {
            preferences.edit().putString(AIDefines.kAIStoreKeyStoredFcmRegistrationToken, token).commit();
        }
    }

    static String getStoredFcmRegistrationToken(Context context) {
        SharedPreferences preferences = getSharedPreference(context);
        return (preferences == null) ? null : preferences.getString(AIDefines.kAIStoreKeyStoredFcmRegistrationToken, null);
    }

    static String getStringFromMap(Map<String, String> map, String key, String defaultValue) {
        String value = (map == null) ? null : map.get(key);
        return (value == null) ? defaultValue : value;
    }

    static int getIntFromMap(Map<String, String> map, String key, int defaultValue) {
        return objectToInt(getStringFromMap(map, key, null), defaultValue);
    }

    static void putToBundle(Bundle bundle, String key, Object value) {
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value != null) {
            bundle.putString(key, value.toString());
        }
    }

    /** The endpoint under the base URL that meta-data aibeacon_api_base_url names, if any. */
    static String resolveApiUrl(String url) {
        Context context = AIBeaconManager.getContext();
        String base = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            base = (metaData == null) ? null : metaData.getString("aibeacon_api_base_url");
        } catch (Exception e) {
            AILog.d("no base url setting: " + e);
        }
        if (isEmpty(base)) {
            return url;
        }
        for (String host : new String[] {AIDefines.kAINodeServerApiBaseUrl, AIDefines.kAIPushServerApiBaseUrl}) {
            if (url.startsWith(host)) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }
}
