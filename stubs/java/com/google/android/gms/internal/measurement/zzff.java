// Stand-in for the measurement SDK's in-process client (obfuscated names kept; not served by a
// registry): records events, conditional user properties, ad unit exposures and listeners in
// memory, as the real client would before upload.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import com.google.android.gms.measurement.internal.zzkb;
import com.google.android.gms.measurement.internal.zzkc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class zzff {
    private static final int MAX_USER_PROPERTIES = 25;

    public final List<Bundle> events = new CopyOnWriteArrayList<>();
    public final List<Bundle> conditionalUserProperties = new CopyOnWriteArrayList<>();
    public final Map<String, Long> adUnitExposureStarts = new HashMap<>();
    public final Map<String, Long> adUnitExposureMillis = new HashMap<>();
    private final List<zzkc> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong eventIds = new AtomicLong();
    private final String appInstanceId = UUID.randomUUID().toString();
    private final String gmpAppId;
    private zzkb interceptor;

    public zzff(String gmpAppId) {
        this.gmpAppId = gmpAppId;
    }

    public int zza(String origin) {
        return MAX_USER_PROPERTIES;
    }

    public long zzb() {
        return eventIds.incrementAndGet();
    }

    public Object zzi(int type) {
        return null;
    }

    public String zzm() {
        return gmpAppId;
    }

    public String zzn() {
        return appInstanceId;
    }

    public String zzo() {
        return null;
    }

    public String zzp() {
        return null;
    }

    public List<Bundle> zzq(String origin, String name) {
        List<Bundle> found = new ArrayList<>();
        for (Bundle property : conditionalUserProperties) {
            if (matches(property, origin, name)) {
                found.add(property);
            }
        }
        return found;
    }

    public Map<String, Object> zzr(String origin, String name, boolean includeInternal) {
        Map<String, Object> values = new HashMap<>();
        for (Bundle property : zzq(origin, name)) {
            values.put(property.getString("name"), property.get("value"));
        }
        return values;
    }

    public synchronized void zzv(String adUnitId) {
        adUnitExposureStarts.put(adUnitId, System.currentTimeMillis());
    }

    public void zzw(String name, String origin, Bundle params) {
        for (Bundle property : conditionalUserProperties) {
            if (matches(property, origin, name)) {
                conditionalUserProperties.remove(property);
            }
        }
    }

    public synchronized void zzx(String adUnitId) {
        Long start = adUnitExposureStarts.remove(adUnitId);
        if (start != null) {
            adUnitExposureMillis.merge(adUnitId, System.currentTimeMillis() - start, Long::sum);
        }
    }

    public void zzz(String origin, String name, Bundle params) {
        long now = System.currentTimeMillis();
        zzkb current = interceptor;
        if (current != null) {
            current.zza(origin, name, params, now);
        } else {
            zzA(origin, name, params, now);
        }
    }

    public void zzA(String origin, String name, Bundle params, long timestampMillis) {
        Bundle event = new Bundle();
        event.putString("origin", origin);
        event.putString("name", name);
        event.putBundle("params", params);
        event.putLong("timestamp", timestampMillis);
        events.add(event);
        for (zzkc listener : listeners) {
            listener.zza(origin, name, params, timestampMillis);
        }
    }

    public void zzC(zzkc listener) {
        listeners.add(listener);
    }

    public void zzF(Bundle conditionalUserProperty) {
        conditionalUserProperties.add(new Bundle(conditionalUserProperty));
    }

    public void zzK(zzkb interceptor) {
        this.interceptor = interceptor;
    }

    public void zzQ(zzkc listener) {
        listeners.remove(listener);
    }

    private static boolean matches(Bundle property, String origin, String name) {
        return (origin == null || origin.equals(property.getString("origin")))
                && (name == null || name.isEmpty() || name.equals(property.getString("name")));
    }
}
