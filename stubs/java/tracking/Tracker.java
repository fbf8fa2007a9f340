// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the SDK's event tracker; it keeps the events tracked.
package tracking;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    private static final Tracker instance = new Tracker();
    public final List<String> events = new CopyOnWriteArrayList<>();

    public static Tracker getInstance() {
        return instance;
    }

    public void track(String eventName) {
        events.add(eventName);
    }
}
