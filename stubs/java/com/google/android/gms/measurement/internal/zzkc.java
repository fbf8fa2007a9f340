// Stand-in for the measurement SDK's event listener (obfuscated name kept; not served by a
// registry): told of each event that the client records.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public interface zzkc {
    void zza(String origin, String name, Bundle params, long timestampMillis);
}
