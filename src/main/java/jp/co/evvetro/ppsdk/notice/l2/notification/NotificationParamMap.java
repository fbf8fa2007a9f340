/*
 * Maps parameter names to String arrays. Each lookup and removal override first checks the
 * argument's runtime type. When the argument is not a String key or a String[] value, it answers
 * false, null or the given default without consulting the HashMap. Puts are inherited unchanged.
 */
package jp.co.evvetro.ppsdk.notice.l2.notification;

import java.util.HashMap;

public final class NotificationParamMap extends HashMap<String, String[]> {
    public String key;

    @Override 
    public final boolean containsKey(Object key) {
        // null is not an instance of String, so a null key is reported absent by these overrides.
        if (!(key instanceof String)) {
            return false;
        }
        return super.containsKey(key);
    }

    @Override 
    public final boolean containsValue(Object value) {
        // Arrays compare by identity, so this method and the two-argument remove match only the
        // very same array instance: a new String[]{"a"} is not found even when an array with equal
        // contents is stored.
        if (!(value instanceof String[])) {
            return false;
        }
        return super.containsValue(value);
    }

    @Override 
    public final String[] get(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return super.get(key);
    }

    @Override 
    public final String[] getOrDefault(Object key, String[] defaultValue) {
        if (!(key instanceof String)) {
            return defaultValue;
        }
        return super.getOrDefault(key, defaultValue);
    }

    @Override 
    public final String[] remove(Object key) {
        if (!(key instanceof String)) {
            return null;
        }
        return super.remove(key);
    }

    @Override 
    public final boolean remove(Object key, Object value) {
        if (!(key instanceof String)) {
            return false;
        }
        if (!(value instanceof String[])) {
            return false;
        }
        return super.remove(key, value);
    }
}
