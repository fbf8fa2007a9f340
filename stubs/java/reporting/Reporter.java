// Stand-in for Crashlytics' custom keys (not served by a registry): keeps the keys set, as the
// crash reporter would attach them to its next report.
package reporting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Reporter {
    private static final Reporter INSTANCE = new Reporter();

    public final Map<String, String> customKeys = new ConcurrentHashMap<>();

    public static Reporter getInstance() {
        return INSTANCE;
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }
}
