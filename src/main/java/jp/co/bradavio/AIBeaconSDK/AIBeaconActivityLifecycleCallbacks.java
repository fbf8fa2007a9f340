/*
 * Tracks whether the app is in the foreground by counting started minus stopped activities, and
 * reacts to moves between foreground and background. One shared instance keeps the count, the
 * resulting AppStatus and the most recently started activity. Returning to the foreground after
 * the first launch restarts service registration, beacon scanning and location collection as
 * AIBeaconManager is configured; going to the background stops WhenInUse scanning.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

final class AIBeaconActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * This single instance holds currentActivity; SuppressLint silences the lint warning about an
     * Activity reachable from a static field.
     */
    @SuppressLint("StaticFieldLeak")
    private static final AIBeaconActivityLifecycleCallbacks instance = new AIBeaconActivityLifecycleCallbacks();
    private boolean isActivityStarted = false;
    private int running = 0;
    AIBeaconApplication.AppStatus appStatus = AIBeaconApplication.AppStatus.BACKGROUND;
    Activity currentActivity = null;

    private AIBeaconActivityLifecycleCallbacks() {
        AILog.d("this = " + this);
    }

    public static AIBeaconActivityLifecycleCallbacks sharedInstance() {
        AILog.d("instance = " + instance);
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        AILog.d("activity = " + activity + ", bundle = " + bundle);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: A starts (running 1, RETURNED_TO_FOREGROUND), B starts (2, FOREGROUND), A stops
        // (1, status unchanged), B stops (0, BACKGROUND).
        this.running++;
        if (this.running == 1) {
            AILog.d("returned to foreground");
            this.appStatus = AIBeaconApplication.AppStatus.RETURNED_TO_FOREGROUND;
            // The first rise to 1 is the initial launch, so the restart calls below only run on
            // later returns from the background.
            if (!this.isActivityStarted) {
                AILog.d("is first time");
                this.isActivityStarted = true;
            } else {
                AIBeaconManager manager = AIBeaconManager.sharedInstance();
                AILog.d("AIBeaconManager.sharedInstance = " +manager);

                if (manager.isAutoServiceRegistrationEnabled) {
                    AILog.d("auto service registration is enabled");
                    manager.transferRegisterService();
                }
                if (manager.aiBeaconScanOperationType == AIBeaconScanOperationType.WhenInUse) {
                    AILog.d("restart AIBeacon scan");
                    manager.restartAiBeaconMonitoring();
                }

                AILocationManager aiLocationManager = AILocationManager.sharedInstance();
                aiLocationManager.restartCollectingLocationInformation();
            }
        } else if (this.running > 1) {
            this.appStatus = AIBeaconApplication.AppStatus.FOREGROUND;
        }
        AILog.d("running = " + this.running);
        // Updated on every start, so it points at the latest started activity even while others
        // are still running.
        this.currentActivity = activity;
        AILog.d("currentActivity = " + this.currentActivity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.running--;
        if (this.running == 0) {
            AILog.d("moved to background");
            this.appStatus = AIBeaconApplication.AppStatus.BACKGROUND;

            AIBeaconManager manager = AIBeaconManager.sharedInstance();
            AILog.d("AIBeaconManager.sharedInstance = " + manager);

            if (manager.aiBeaconScanOperationType == AIBeaconScanOperationType.WhenInUse) {
                AILog.d("stop AIBeacon scan");
                manager.stopCycleAiBeaconDetection();
            }

            // Location collection is restarted on this transition too, just as on a return to the
            // foreground.
            AILocationManager aiLocationManager = AILocationManager.sharedInstance();
            aiLocationManager.restartCollectingLocationInformation();
        }
        AILog.d("running = " + this.running);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        AILog.d("activity = " + activity + ", bundle = " + bundle);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AILog.d("activity = " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AILog.d("activity = " + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AILog.d("activity = " + activity);
        // A destroyed activity is no longer the current one.
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }
}
