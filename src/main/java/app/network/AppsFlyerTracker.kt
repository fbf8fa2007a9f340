/*
 * Wraps the AppsFlyer SDK in static companion functions. Each function first checks
 * AppTracker.isAppsFlyerDisabled() and returns early when it is true. startTracking reads the SDK
 * key from the application's metadata, initializes the SDK singleton with an AttributionListener
 * and starts it. setCustomerId and trackEvent forward to that same singleton. Each function
 * catches its own failures, so SDK errors are logged or dropped rather than reaching callers.
 */
package app.network

import android.app.Application
import android.util.Log
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import jp.co.quarotia.QuarotiaFlutterApplication

abstract class AppsFlyerTracker {

    companion object {

        val tag = "AppsFlyerTracker"
        /**
         * This is the name of the metadata entry that holds the SDK key, not the key value itself.
         */
        val sdkKey = "appsflyer_sdk_key"

        fun setCustomerId(customerId: String) {
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.d(this.tag, "@@@ AppsFlyer is disabled!")
                    return
                }

                Log.d(this.tag, "@@@ send userid 2 AppsFlyer")
                AppsFlyerLib.getInstance().setCustomerUserId(customerId)
            } catch (err: Throwable) {
                //Ignore all errors
            }
        }

        fun startTracking(app: Application) {
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.w(this.tag, "<<< disabled AppsFlyer...")
                    return
                }
                Log.d(this.tag, "<<< start AppsFlyer.")
                // The key is looked up in the application's metadata under the sdkKey name.
                val appsflyerSdkKey = QuarotiaFlutterApplication.getMetaValue(app, this.sdkKey)
                Log.d(this.tag, "appsflyer sdk id loaded")

                val conversionListener = AttributionListener()
                // init registers the conversion listener and must run before start, which begins
                // the SDK's reporting for this app.
                AppsFlyerLib.getInstance().init(appsflyerSdkKey, conversionListener, app)
                AppsFlyerLib.getInstance().start(app)
            } catch(err: Exception){
                Log.e(this.tag, "error occured...", err)
            }

        }

        /**
         * eventValueName only appears in the log line; only eventName and eventValue are passed to
         * the SDK.
         */
        fun trackEvent(eventName: String, eventValueName:String?, eventValue: Map<String,Any>?){
            try {
                if (AppTracker.isAppsFlyerDisabled()) {
                    Log.w(this.tag, "disabled AppsFlyer...")
                    return
                }
                val app = QuarotiaFlutterApplication.getApplication()
                Log.w(this.tag,"@@@ appsflyer tracking ${eventName},${eventValueName},${eventValue}")

                // If no Application instance is available, the event is skipped without any
                // further log.
                if(app != null)
                    AppsFlyerLib.getInstance().logEvent(app, eventName, eventValue);

            }catch (err: Throwable){
                Log.e(this.tag, "error occured,",err)
            }
        }


        /**
         * Logs attribution data one key at a time and logs failures at error level; it does
         * nothing else with the data.
         */
        class AttributionListener: AppsFlyerConversionListener {

            override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
                // map is used only for its logging side effect, and null data produces no output.
                conversionData?.map {
                    Log.i(AppsFlyerTracker.tag, "conversion_attribute:  ${it.key} = ${it.value}")
                }
            }

            override fun onConversionDataFail(error: String?) {
                Log.e(AppsFlyerTracker.tag, "error onAttributionFailure :  $error")
            }

            override fun onAppOpenAttribution(attributionData: Map<String, String>?) {
                attributionData?.map {
                    Log.d(AppsFlyerTracker.tag, "onAppOpen_attribute: ${it.key} = ${it.value}")
                }
            }

            override fun onAttributionFailure(error: String?) {
                Log.e(AppsFlyerTracker.tag, "error onAttributionFailure :  $error")
            }
        }


    }
}
