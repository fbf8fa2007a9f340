/*
 * Process-wide singleton that routes geo intents and state updates to the components of one
 * PP3GGeoContext. init builds the context, runs setupComponent and then setupCallback, and
 * registers the context with the SDK. It then creates a Handler on the geo thread's looper.
 * onIntentReceive handles boot and package-replaced on the caller's thread, but posts
 * location-changed and detect work to that handler. Until init runs, the context and handler are
 * null, so every branch does nothing.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.HandlerThread

import com.google.android.gms.location.LocationResult


import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

import org.json.JSONException

class PP3GGeoController private constructor() {

    var mSdkContext: PP3CSDKContextIF? = null
    private var mGeoContext: PP3GGeoContext? = null
    private var mGeoControllerHandler: Handler?

    companion object {
        private var instance: PP3GGeoController? = null
        // The first call creates the instance, and every later call returns that same object.
        fun getInstance(): PP3GGeoController {
            if (instance == null) {
                instance = PP3GGeoController()
            }
            return this.instance!!
        }
    }

    init {
        this.mGeoControllerHandler = null
    }

    fun init(sdkContext: PP3CSDKContextIF) {
        this.mSdkContext = sdkContext
        this.mGeoContext = PP3GGeoContext(sdkContext)

        mGeoContext?.setupComponent()
        mGeoContext?.setupCallback()
        // The context is registered only after both setup steps, so the SDK receives it with all
        // components built.
        mSdkContext?.setGeoContext(mGeoContext)
        mGeoContext?.geoThread?.let {
            mGeoControllerHandler = Handler(it.looper)
        }
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun onIntentReceive(intent: Intent) {

        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // A null location is passed on this path because these actions carry no position.
                mGeoContext?.geoDetectManager?.updateGeo(null)
            }
            "jp.pp.geofence.location.changed" -> {
                mGeoControllerHandler?.post {
                    try {
                        // An update happens only when the intent holds a LocationResult with a
                        // non-null last location; any other case leaves geo state untouched.
                        if (LocationResult.hasResult(intent)) {
                            val locationResult = LocationResult.extractResult(intent)
                            if (locationResult != null) {
                                val currentLocation: Location? = locationResult.lastLocation
                                if (currentLocation != null) {
                                    mGeoContext?.geoDetectManager?.updateGeo(currentLocation)
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            "jp.pp.geofence.detect" -> {
                mGeoControllerHandler?.post {
                    try {
                        // Any exception thrown on the geo thread is caught inside the posted
                        // block, so it never reaches onIntentReceive's caller.
                        mGeoContext?.geoDetectManager?.detectGeo(intent)
                    } catch (e: Exception) {
                    }
                }
            }

            else -> {

            }
        }
    }

    /**
     * The SDK thread is forwarded to the log generator, then the resource manager, then the detect
     * manager, in that order.
     */
    fun updateState(sdkThread: HandlerThread) {

        mSdkContext?.debugLogGenerator?.generateDebugLog(
                "debug", "ジオ制御 状態更新", null)

        mGeoContext?.geoLogGenerator?.updateState(sdkThread)
        mGeoContext?.geoResourceManager?.updateState(sdkThread)
        mGeoContext?.geoDetectManager?.updateState(sdkThread)
    }

}
