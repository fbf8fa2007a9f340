package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects location fixes while the service allows it (Gps/get-control/): each fix is stored and
 * the stored fixes are posted to Gps/post-location/, then deleted once the server took them.
 */
final class AILocationManager implements LocationListener {
    private static final AILocationManager instance = new AILocationManager();
    private static final long DEFAULT_INTERVAL_SECONDS = 300;

    private boolean collecting = false;

    private AILocationManager() {
    }

    static AILocationManager sharedInstance() {
        return instance;
    }

    void restartCollectingLocationInformation() {
        stop();
        restartCollectingLocationInformationAsNecessary();
    }

    void restartCollectingLocationInformationAsNecessary() {
        if (collecting || !AIBeaconManager.isInitialized()) {
            return;
        }
        AIAPIRequest.getLocationInformationCollectionControl((control, error) -> {
            if (error == null && control != null && AIUtils.objectToBoolean(control.get("availability"), false)) {
                start(AIUtils.objectToLong(control.get("interval"), DEFAULT_INTERVAL_SECONDS));
            }
        });
    }

    private void start(long intervalSeconds) {
        Context context = AIBeaconManager.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalSeconds * 1000, 0, this, Looper.getMainLooper());
            collecting = true;
        } catch (SecurityException | IllegalArgumentException e) {
            AILog.w("location updates unavailable: " + e.getMessage());
        }
    }

    private void stop() {
        Context context = AIBeaconManager.getContext();
        if (collecting && context != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
        collecting = false;
    }

    @Override
    public void onLocationChanged(final Location location) {
        AIDatabaseManager.perform(() -> {
            AIDatabaseManager.insertLocationInfo(new AILocationInfo[] {
                    new AILocationInfo(location.getLatitude(), location.getLongitude(), location.getTime())});
            sendStoredLocations();
        });
    }

    /** Runs on the database thread: posts every stored fix and deletes them when the server answered "1". */
    private static void sendStoredLocations() {
        AILocationInfo[] stored = AIDatabaseManager.getLocationInfo(0, AIDatabaseManager.maxNumberOfRecordsProcessedAtOnce);
        if (stored.length == 0) {
            return;
        }
        JSONArray locations = new JSONArray();
        try {
            for (AILocationInfo info : stored) {
                locations.put(new JSONObject().put("lat", info.lat).put("lon", info.lon).put("time", info.time));
            }
            final Error[] apiError = new Error[1];
            Error error = AIAPIRequest.sendLocationInformation(new JSONObject().put("location", locations), e -> apiError[0] = e, true).error;
            if (error == null && apiError[0] == null) {
                AIDatabaseManager.deleteLocationInfo(0, stored.length);
            }
        } catch (JSONException e) {
            AILog.w("location not sent: " + e.getMessage());
        }
    }
}
