// Stand-in for the measurement SDK's event interceptor (obfuscated name kept; not served by a
// registry): takes the events logged through the intercepted path in place of the client.
package com.google.android.gms.measurement.internal;

import android.os.Bundle;

public interface zzkb {
    void zza(String origin, String name, Bundle params, long timestampMillis);
}
