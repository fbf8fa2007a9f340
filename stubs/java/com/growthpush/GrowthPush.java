// Stand-in for the GrowthPush/Growthbeat SDK (not served by a registry; a push marketing service,
// not rebuilt): it keeps the app's credentials, registration and receive handler, and starts the
// Growthbeat client.
package com.growthpush;

import android.content.Context;

import com.growthbeat.GrowthbeatCore;

public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();

    private Context applicationContext;
    private String applicationId;
    private String senderId;
    private String registrationId;
    private pushhandler.ReceiveHandler receiveHandler;

    /** Told of each call that hands the SDK something ("METHOD VALUES"); the start prints it. */
    public static java.util.function.Consumer<String> heard = call -> { };

    public static GrowthPush getInstance() {
        return instance;
    }

    public synchronized void initialize(Context context, String applicationId, String credentialId) {
        this.applicationContext = context.getApplicationContext();
        this.applicationId = applicationId;
        heard.accept("initialize " + applicationId);
        GrowthbeatCore.getInstance().initialize(context, applicationId);
    }

    public synchronized void requestRegistrationId(String senderId) {
        if (applicationId == null) {
            throw new IllegalStateException("GrowthPush is not initialized");
        }
        this.senderId = senderId;
        heard.accept("requestRegistrationId " + senderId);
    }

    public synchronized String getApplicationId() {
        return applicationId;
    }

    public synchronized String getSenderId() {
        return senderId;
    }

    public synchronized void setReceiveHandler(pushhandler.ReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    /** Whether initialize ran in the application of this context (this process). */
    public synchronized boolean isInitializedFor(Context context) {
        return applicationContext != null && applicationContext == context.getApplicationContext();
    }

    public synchronized pushhandler.ReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }

    public synchronized void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
        heard.accept("setRegistrationId " + registrationId);
    }

    public synchronized String getRegistrationId() {
        return registrationId;
    }
}
