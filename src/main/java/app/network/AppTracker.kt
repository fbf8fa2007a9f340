/*
 * Collects the app's tracker on/off switches and sends shared calls out to several trackers. Each
 * flag check reads one application meta value and treats only the exact string "1" as set. A null
 * application or any Throwable gives false, so by default no tracker reads as disabled and
 * isGpEnabled reads as off. sendCustomerId and trackUserProfiles check these flags before
 * forwarding to ReproTracker, AppsFlyerTracker, AIBeaconManager and Preferences. initTrackers
 * starts AnalyticsTracker, AppsFlyerTracker and ReproTracker in that order, each in its own try
 * block so one failed start does not stop the next.
 */
package app.network

import android.util.Log
import app.storage.AnalyticsTracker
import app.storage.Preferences
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication

abstract class AppTracker {

    companion object {
        private val TAG = "QuarotiaAppTracker"

        /**
         * ReproTracker.setUserProfiles checks the Repro flag again and also drops the whole map
         * until sendUserId has succeeded, so profiles sent before a customer id are not kept
         * anywhere.
         */
        fun trackUserProfiles(profiles: Map<String,Any?>) {
            if(isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled")
                return
            }
            ReproTracker.setUserProfiles(profiles)
        }

        /**
         * Returns true only when the disable_aibeacon meta value equals "1"; any other value gives
         * false and the beacon parameter is sent. The checks below follow the same shape with
         * their own keys.
         */
        fun isAIBeaconDisabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDisabled = QuarotiaFlutterApplication.getMetaValue(app, "disable_aibeacon").equals("1")
                    Log.d(TAG, "@@@ isDisabledAIBeacon:[${isDisabled}]")
                    return isDisabled
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }

        fun isAppsFlyerDisabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDisabled = QuarotiaFlutterApplication.getMetaValue(app, "disable_appsflyer").equals("1")
                    Log.d(TAG, "@@@ isDisabledAppsFlyer:[${isDisabled}]")
                    return isDisabled
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }

        /**
         * The key read here is disable_ppsdk.
         */
        fun isEvveTroDisabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDisabled = QuarotiaFlutterApplication.getMetaValue(app, "disable_ppsdk").equals("1")
                    Log.d(TAG, "@@@ isDisabledEvveTro:[${isDisabled}]")
                    return isDisabled
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }
        /**
         * Nothing is cached: every call fetches the application, reads disable_repro and logs
         * again. ReproTracker runs this check before its setup, user id, token, profile and
         * tracking calls.
         */
        fun isReproDisabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDisabled = QuarotiaFlutterApplication.getMetaValue(app, "disable_repro").equals("1")
                    Log.d(TAG, "@@@ isDisabledRepro:[${isDisabled}]")
                    return isDisabled
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }
        fun isSupcoloDisabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDisabled = QuarotiaFlutterApplication.getMetaValue(app, "disable_supcolo").equals("1")
                    Log.d(TAG, "@@@ isDisabledSupcolo:[${isDisabled}]")
                    return isDisabled
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }

        /**
         * True only when dummy_repro_push_mode is "1"; no other method in this class reads it.
         */
        fun isDummyReproPushMode(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isDummy = QuarotiaFlutterApplication.getMetaValue(app, "dummy_repro_push_mode").equals("1")
                    Log.d(TAG, "@@@ isDummyReproPushMode:[${isDummy}]")
                    return isDummy
                }
            }catch (e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }

        /**
         * Opposite sense to the disable checks: the default false means GP work is skipped unless
         * enable_gp is "1".
         */
        fun isGpEnabled(): Boolean{
            try {
                val app = QuarotiaFlutterApplication.getApplication()
                if(app!=null){
                    var isGpEnabled = QuarotiaFlutterApplication.getMetaValue(app, "enable_gp").equals("1")
                    Log.d(TAG, "@@@ isEnabledGP:[${isGpEnabled}]")
                    return isGpEnabled
                }
            }catch(e: Throwable){
                Log.e(TAG, "error occured.",e)
            }
            return false
        }

        /**
         * Each destination is checked on its own, so the id can reach any subset of them. The
         * order matters: ReproTracker.sendUserId sets userIdEnabled, which trackUserProfiles at
         * the end needs, so profiles in props reach Repro only if the id was accepted first. A
         * null props skips the profile step.
         */
        fun sendCustomerId(crmId: String, props: Map<String,Any?>?){
            Log.d(TAG, "send crmId(CustomerId) to trackers")
            // For GP the id is only stored through Preferences; nothing here sends it elsewhere.
            if(isGpEnabled()) {
                Log.d(TAG, "@@@ send customerid 2 gp:" + crmId)
                Preferences.setGpCustomerId(QuarotiaFlutterApplication.getApplication(), crmId)
            }else{
                Log.d(TAG, "@@@ gp is disabled, not sent")
            }
            if(!isReproDisabled())
                ReproTracker.sendUserId(crmId)
            if(!isAppsFlyerDisabled())
                AppsFlyerTracker.setCustomerId(crmId)
            if(!isAIBeaconDisabled()) {
                val aiManager = AIBeaconManager.sharedInstance()
                aiManager.setCustomParameter("customer_id", crmId)
            }
            val app = QuarotiaFlutterApplication.getApplication()
            if(props!=null)
                trackUserProfiles(props)
        }

        /**
         * No flag is checked in this method itself; ReproTracker.initRepro reads the Repro flag on
         * its own. Errors are logged and swallowed per step.
         */
        fun initTrackers(app: QuarotiaFlutterApplication){
            try {
                Log.d(TAG, "@####@ QuarotiaTracker initialze start")
                AnalyticsTracker.initialize(app)
                Log.d(TAG, "@####@ QuarotiaTracker initialze end")
            }catch(e: Throwable){
                Log.e(TAG, "@####@ error occured,QuarotiaTracker initialze")
            }
            try {
                Log.d(TAG, "@####@ AppsFlyer initialze start")
                AppsFlyerTracker.startTracking(app)
                Log.d(TAG, "@####@ AppsFlyer initialze end")
            }catch(e: Throwable){
                Log.e(TAG, "@####@ error occured,AppsFlyer initialze")
            }
            try {
                Log.d(TAG, "@####@ Repro initialze start")
                ReproTracker.initRepro(app)
                Log.d(TAG, "@####@ Repro initialze end")
            }catch(e: Throwable){
                Log.e(TAG, "@####@ error occured,Repro initialze")
            }
        }
    }
}
