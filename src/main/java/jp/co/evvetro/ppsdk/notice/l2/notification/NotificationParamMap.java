package jp.co.evvetro.ppsdk.notice.l2.notification;

import java.util.HashMap;

/**
 * A HashMap whose lookups reject keys that are not String and values that are not String[]. For
 * those it returns false, null or the default without querying the map.
 */
public final class NotificationParamMap extends HashMap<String, String[]> {
    public String key;

    @Override 
    public final boolean containsKey(Object obj) {
        // null is not a String, so a null key stored through put cannot be found, read or removed
        // through these methods.
        if (!(obj instanceof String)) {
            return false;
        }
        return super.containsKey((String) obj);
    }

    @Override 
    public final boolean containsValue(Object obj) {
        if (!(obj instanceof String[])) {
            return false;
        }
        // Arrays compare by identity, so only the same array instance matches, not one with equal
        // contents.
        return super.containsValue((String[]) obj);
    }

    @Override 
    public final String[] get(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (String[]) super.get((String) obj);
    }

    @Override 
    public final String[] getOrDefault(Object obj, String[] defaultValue) {
        if (!(obj instanceof String)) {
            return defaultValue;
        }
        // Returns the default only for a missing key. A key mapped to null still yields null.
        return (String[]) super.getOrDefault((String) obj, (String[]) defaultValue);
    }

    @Override 
    public final String[] remove(Object obj) {
        if (!(obj instanceof String)) {
            return null;
        }
        return (String[]) super.remove((String) obj);
    }

    @Override 
    public final boolean remove(Object obj, Object obj2) {
        if (!(obj instanceof String)) {
            return false;
        }
        if (!(obj2 instanceof String[])) {
            return false;
        }
        return super.remove((String) obj, (String[]) obj2);
    }
}
