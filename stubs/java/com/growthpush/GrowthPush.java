// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): it keeps the app's credentials and registration,
// and starts the Growthbeat client.
package com.growthpush;

import android.content.Context;

import com.growthbeat.GrowthbeatCore;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private String applicationId;
    private String credentialId;
    private String senderId;

    public static GrowthPush getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, String applicationId, String credentialId) {
        this.applicationId = applicationId;
        this.credentialId = credentialId;
        GrowthbeatCore.getInstance().initialize(context, applicationId);
    }

    public synchronized void requestRegistrationId(String senderId) {
        if (applicationId == null) {
            throw new IllegalStateException("GrowthPush is not initialized");
        }
        this.senderId = senderId;
    }

    public synchronized String getApplicationId() {
        return applicationId;
    }

    public synchronized String getSenderId() {
        return senderId;
    }
}
