/*
 * Keeps the SDK's per-user values as named entries in the SDK preferences, with segments held as
 * one JSON object string under user_segment. A segment write reads the whole map, changes one
 * entry and writes it all back, so it is synchronized, as is the first creation of the UUID.
 */
package jp.co.evvetro.ppsdk.core.l3;

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/** The user's data kept by the SDK: its UUID, device token, segments, log link id and push member id. */
public class PP3CUserDataAccessor {
    private final PP3CSharePreferenceAccessorIF preferences;

    public PP3CUserDataAccessor(PP3CSharePreferenceAccessorIF preferences) {
        this.preferences = preferences;
    }

    /** Made once and kept. */
    public synchronized String getUuid() {
        String uuid = preferences.getString("user_uuid", null);
        // Only the first call generates and stores a random UUID; later calls return the stored
        // one, and synchronization keeps two first calls on this instance from storing different
        // ids.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.putString("user_uuid", uuid);
        }
        return uuid;
    }

    public String getDeviceToken() {
        // Empty string, not null, when no token has been stored.
        return preferences.getString("device_token", "");
    }

    public void setDeviceToken(String deviceToken) {
        preferences.putString("device_token", deviceToken);
    }

    public String getUserSegment(String key) {
        return getUserSegmentAll().get(key);
    }

    public synchronized void setUserSegment(String key, String value) {
        HashMap<String, String> segments = getUserSegmentAll();
        // A null value deletes the segment: with {"a":"1","b":"2"} stored, setUserSegment("a",
        // null) stores {"b":"2"}.
        if (value == null) {
            segments.remove(key);
        } else {
            segments.put(key, value);
        }
        preferences.putString("user_segment", new JSONObject(segments).toString());
    }

    public HashMap<String, String> getUserSegmentAll() {
        HashMap<String, String> segments = new HashMap<>();
        try {
            JSONObject stored = new JSONObject(preferences.getString("user_segment", "{}"));
            Iterator<String> keys = stored.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                segments.put(key, stored.getString(key));
            }
        } catch (JSONException e) {
            // Stored text that fails to parse yields an empty map instead of an exception; each
            // call builds a new map, so changing it stores nothing.
            segments.clear();
        }
        return segments;
    }

    public void clearUserSegmentAll() {
        preferences.removeKey("user_segment");
    }

    public String getLogLinkId() {
        return preferences.getString("log_link_id", null);
    }

    public void setLogLinkId(String logLinkId) {
        preferences.putString("log_link_id", logLinkId);
    }

    public String getPushMemberId() {
        return preferences.getString("push_member_id", null);
    }

    public void setPushMemberId(String pushMemberId) {
        preferences.putString("push_member_id", pushMemberId);
    }
}
