/*
 * Stores the authentication reply's settings as one JSON string under "app_setting" and parses it
 * afresh on every read, so each getter sees the latest applySettings. Missing or unparsable
 * settings read as an empty object, so every getter falls back to its default. The app key comes
 * from manifest meta-data; the library versions live only in memory.
 */
package jp.co.evvetro.ppsdk.core.l3;

import jp.co.evvetro.ppsdk.core.consts.PP3CConst;
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF;

import org.json.JSONObject;

/** The app's SDK settings: those applied from the authentication reply, the app's key, the libraries' versions. */
public class PP3CAppSettingAccessor {
    private final PP3CSharePreferenceAccessorIF preferences;
    private String geoVer;
    private String noticeVer;

    public PP3CAppSettingAccessor(PP3CSharePreferenceAccessorIF preferences) {
        this.preferences = preferences;
    }

    /** Keeps the settings of the authentication reply. */
    public void applySettings(JSONObject settings) {
        // Replaces the whole stored object, so keys absent from settings are gone afterwards.
        preferences.putString("app_setting", settings.toString());
    }

    public JSONObject getSettings() {
        try {
            String stored = preferences.getString("app_setting", null);
            return (stored == null) ? new JSONObject() : new JSONObject(stored);
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }

    public String getPpmVer() {
        return getSettings().optString("ppm_ver", "");
    }

    public String getAppAuthKey() {
        // Empty when the manifest lacks the key or PP3CConst has no context yet.
        return PP3CConst.INSTANCE.setting("ppsdk_app_auth_key", "");
    }

    public String getGeoVer() {
        return geoVer;
    }

    public void setGeoVer(String geoVer) {
        this.geoVer = geoVer;
    }

    public void setNoticeVer(String noticeVer) {
        this.noticeVer = noticeVer;
    }

    public String getFirebaseSenderID() {
        JSONObject notice = getSettings().optJSONObject("notice");
        // Null when there is no notice object or no firebase_sender_id in it.
        return (notice == null) ? null : notice.optString("firebase_sender_id", null);
    }

    public String getNoticeLabel() {
        JSONObject notice = getSettings().optJSONObject("notice");
        return (notice == null) ? null : notice.optString("label", null);
    }

    /** Seconds between notice resource updates. */
    public long getNoticeResourceUpdateTime() {
        JSONObject notice = getSettings().optJSONObject("notice");
        // Defaults to 3600 seconds when notice or its key is missing; optLong also falls back when
        // the value cannot be read as a number.
        return (notice == null) ? 3600 : notice.optLong("resource_update_time", 3600);
    }
}
