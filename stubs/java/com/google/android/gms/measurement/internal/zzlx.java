// Stand-in for the measurement SDK's scion interface (obfuscated names kept; not served by a
// registry): the calls that MeasurementForwarder implements.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface zzlx {
    int zza(String origin);
    long zzb();
    Object zzg(int type);
    String zzh();
    String zzi();
    String zzj();
    String zzk();
    List zzm(String origin, String name);
    Map zzo(String origin, String name, boolean includeInternal);
    void zzp(String adUnitId);
    void zzq(String name, String origin, Bundle params);
    void zzr(String adUnitId);
    void zzs(String origin, String name, Bundle params);
    void zzt(String origin, String name, Bundle params, long timestampMillis);
    void zzu(zzkc listener);
    void zzv(Bundle conditionalUserProperty);
    void zzw(zzkb interceptor);
    void zzx(zzkc listener);
}
