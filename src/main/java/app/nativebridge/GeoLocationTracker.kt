package app.nativebridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import org.json.JSONObject

/** The device's location for the app's calls, from the location providers once permission is granted. */
class GeoLocationTracker private constructor(private val context: Context) : LocationListener {
    companion object {
        private const val PERMISSION_REQUEST_CODE = 7001
        private const val UPDATE_INTERVAL_MILLIS = 60_000L
        private const val UPDATE_DISTANCE_METERS = 10f
        private var instance: GeoLocationTracker? = null

        @JvmStatic
        fun getInstance(context: Context): GeoLocationTracker =
            instance ?: GeoLocationTracker(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(): GeoLocationTracker = instance!!

        @JvmStatic
        fun getTracker(): GeoLocationTracker = getInstance()

        @JvmStatic
        fun getPermissionRequestCode(): Int = PERMISSION_REQUEST_CODE
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    @Volatile
    private var lastLocation: Location? = null

    fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Listens to the enabled providers; does nothing without the permission. */
    fun startTracking() {
        if (!hasFineLocationPermission()) return
        try {
            locationManager.removeUpdates(this)
            providers.filter { locationManager.isProviderEnabled(it) }.forEach {
                locationManager.requestLocationUpdates(it, UPDATE_INTERVAL_MILLIS, UPDATE_DISTANCE_METERS, this, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
        }
    }

    override fun onLocationChanged(location: Location) {
        lastLocation = location
    }

    /** {lat, lng} of the latest fix; throws when there is none, with a SecurityException as cause when not permitted. */
    fun getLocationMap(): Map<String, Double> {
        val location = try {
            lastLocation ?: providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            throw IllegalStateException("location not permitted", e)
        } ?: throw IllegalStateException("no location yet")
        return mapOf("lat" to location.latitude, "lng" to location.longitude)
    }

    /** Whether the app may use the location, and whether the device's location is on. */
    fun buildStatusJson(): JSONObject = JSONObject()
        .put("hasPermission", hasFineLocationPermission())
        .put("isEnabled", locationManager.isLocationEnabled)
}
