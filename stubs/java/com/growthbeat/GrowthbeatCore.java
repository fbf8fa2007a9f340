// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): the Growthbeat client of this install.
package com.growthbeat;

import android.content.Context;

import java.util.UUID;

public class GrowthbeatCore {
    private static final GrowthbeatCore instance = new GrowthbeatCore();
    private Client client;

    public static GrowthbeatCore getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, String applicationId) {
        if (client == null) {
            client = new Client(UUID.nameUUIDFromBytes((context.getPackageName() + applicationId).getBytes()).toString());
        }
    }

    /** The client made by initialize; null before it. */
    public synchronized Client waitClient() {
        return client;
    }

    public static class Client {
        private final String id;

        public Client(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
