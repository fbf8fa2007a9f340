/*
 * Wraps the Repro SDK for user identity, user profiles, push handling and event tracking.
 * initRepro sets up the SDK, forwards any stored push token and turns on guidEnabled. sendUserId
 * sets userIdEnabled, which setUserProfiles requires, so the id must come before any profiles.
 * Show, tap and complete events become property maps with fixed keys and go through trackEvent,
 * while search goes straight to Repro.trackSearch. Most paths re-check AppTracker.isReproDisabled
 * before calling the SDK.
 */
package app.network

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.storage.Preferences
import io.repro.android.Repro
import io.repro.android.ReproReceiver
import io.repro.android.tracking.SearchProperties
import jp.co.quarotia.QuarotiaFlutterApplication
import java.util.Calendar

abstract class ReproTracker {
    companion object {
        private val TAG = "ReproTracker"

        /**
         * Meta key that initRepro reads to get the token it passes to Repro.setup.
         */
        private val sdkTokenKey = "repro_sdk_token"
        private val apiTokenKey = "repro_api_token"

        /**
         * Fixed property keys and values for the track*Event maps. Caller props are merged after
         * them, so a caller key "event" with value "x" replaces "show", "tap" or "complete".
         */
        private val eventKey = "event"
        private val classNameKey = "className"
        private val buttonNameKey = "buttonName"
        private val urlKey = "url"
        private val eventNameKey = "eventName"

        private val showValue = "show"
        private val tapValue = "tap"
        private val completeValue = "complete"

        /**
         * Repro keys already seen by registerPushKey. The list lives only in memory, so it starts
         * empty again in each new process.
         */
        private val seenPushKeys = mutableListOf<String>()

        /**
         * Set true at the end of initRepro, even when Repro is disabled, as long as nothing there
         * throws.
         */
        var guidEnabled = false

        /**
         * Set true only after Repro.setUserID returns in sendUserId; no code in this class sets it
         * back to false.
         */
        var userIdEnabled = false

        /**
         * Sends one profile call per entry, and only when Repro is enabled and a user id has been
         * set; otherwise the whole map is dropped.
         */
        fun setUserProfiles(profiles: Map<String, Any?>) {
            Log.d(TAG, "@@@ repro user profile set")
            if(AppTracker.isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled")
                return
            }
            if(!userIdEnabled) {
                Log.d(TAG, "@@@ not send userid to repro.")
                return
            }

            profiles.forEach{
                Log.d(TAG, "@@@ repro user profile [${it.key}]:[${it.value}]")
                // Booleans are sent as the strings "true" and "false", not as typed values.
                if(profiles[it.key] is Boolean) {
                    if((profiles[it.key] as Boolean)) {
                        Repro.setStringUserProfile(it.key, "true")
                    }else{
                        Repro.setStringUserProfile(it.key, "false")
                    }
                } else if (it.key == "最終受付完了日" || it.key == "最終予約完了日") {
                    // For the two named keys, a "YYYY-MM-DD" value splits into three numbers,
                    // month 3 becomes Calendar index 2 and the time is 00:00:00.000 local. A value
                    // without exactly three dash parts is skipped, and a non-numeric part makes
                    // toInt throw out of this method.
                    val ymd = profiles[it.key].toString().split("-")
                    if (ymd.size == 3) {
                        val calendar = Calendar.getInstance()
                        calendar.set(Calendar.YEAR, ymd[0].toInt())
                        calendar.set(Calendar.MONTH, ymd[1].toInt() - 1)
                        calendar.set(Calendar.DAY_OF_MONTH, ymd[2].toInt())
                        calendar.set(Calendar.HOUR_OF_DAY, 0) // 0:00
                        calendar.set(Calendar.MINUTE, 0)
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        val date = calendar.time
                        Repro.setDateUserProfile(it.key, date)
                    }
                } else {
                    // Any other value is sent as its toString(), so a null value goes to Repro as
                    // the string "null".
                    Repro.setStringUserProfile(it.key, profiles[it.key].toString())
                }
            }
        }

        /**
         * Returns the string extra "repro", or null when there is none; forceReceivePush reports
         * the push as opened only when this is non-null.
         */
        fun getReproKey(extras: Bundle):String?{
            return extras.getString("repro", null)
        }

        /**
         * Needs non-null intent.extras, or the !! throws. When both rpr_body and rpr_url are
         * present, ReproReceiver is skipped. Otherwise it runs by hand, but only when
         * Utils.isAppInForeground finds no foreground process. After either branch the push is
         * marked received.
         */
        fun forceReceivePush(context: Context, intent: Intent){
            Log.d(TAG, "debug push repro force receive start " + intent)

            if(intent.extras!!.get("rpr_body")!= null && intent.extras!!.get("rpr_url") != null) {
                Log.d(TAG, "repro no use repro receiver")
            }else{
                Log.d(TAG, "repro force receive start")
                if(!Utils.isAppInForeground(context)) {
                    val receiver = ReproReceiver()
                    receiver.onReceive(context, intent)
                }
                Log.d(TAG, "repro force receive end")
            }
            val extras = intent.extras!!
            Repro.markPushNotificationReceived(context, extras)

            val reproKey = this.getReproKey(extras)
            if(reproKey!=null) Repro.trackNotificationOpened(reproKey)

        }

        /**
         * userIdEnabled becomes true only if setUserID returns; when Repro is disabled or the call
         * throws, the flag keeps its old value and the error is only logged.
         */
        fun sendUserId(customerId: String){
            try {
                if(AppTracker.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                    return
                }
                Log.d(TAG, "@@@ send userid 2 repro")

                Repro.setUserID(customerId)
                userIdEnabled = true
            }catch(e: Throwable){
                Log.e(TAG, "error occured",e)
            }
        }

        fun sendGuid(guid: String){
            try {
                if(guidEnabled) {
                    Log.d(TAG, "@@@ send guid:[" + guid + "] 2 Repro")

                    if (AppTracker.isReproDisabled()) {
                        Log.d(TAG, "@@@ repro is disabled!")
                        return
                    }
                    if (AppTracker.isReproDisabled()) {
                        Log.d(TAG, "@@@ repro is disabled!")
                        return
                    }
                }
            }catch(e: Throwable){
                Log.e(TAG, "error occured",e)
            }
        }

        /**
         * A thrown error is logged, not rethrown. initRepro sends the token stored in Preferences
         * through this method.
         */
        fun sendPushToken(token:String){
            try {
                Log.d(TAG, "@@@ send token:[" + token + "] 2 Repro")
                if (AppTracker.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                    return
                }
                Repro.setPushRegistrationID(token)
            }catch(e: Throwable){
                Log.e(TAG, "error occured",e)
            }
        }

        @Synchronized
        fun initRepro(app: Application) {
            try {
                val sdkToken = QuarotiaFlutterApplication.getMetaValue(app, ReproTracker.sdkTokenKey)

                Log.d(TAG, "repro sdk id:" + sdkToken)

                if (AppTracker.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                } else {
                    Log.d(TAG, "repro set not debug log")
                    Repro.setup(app, sdkToken)
                    Repro.enablePushNotification()
                }
                val token = Preferences.getGcmRegistrationId(app)
                if(token != null)
                    this.sendPushToken(token)
                guidEnabled = true
            }catch(e:Exception){
                Log.e(TAG, "error occured...",e)
            }
        }

        // Returns false when this push has already been handled.
        fun registerPushKey(extras: Bundle): Boolean{
            // A missing "repro" extra reads as the empty default, so all pushes without one share
            // one key: the first returns true and every later one returns false.
            val key = extras.getString("repro", "")
            Log.d(TAG, "repro key:" + key)
            if(seenPushKeys.contains(key)) {
                Log.d(TAG, "repro key exists:" + key)
                return false
            }else{
                seenPushKeys.add(key!!)
            }
            return true
        }

        /**
         * viewName becomes the Repro event name, not a property; a null className is stored as a
         * null value.
         */
        fun trackShowEvent(viewName: String, className: String?, props:Map<String, Any?>?){
            val propMap = HashMap<String,Any?>()
            propMap[classNameKey] = className
            propMap[eventKey] = showValue
            if((props != null) && props.isNotEmpty()) {
                props.forEach {
                    propMap[it.key] = it.value
                }
            }
            Log.d(TAG, "track event on show:" + viewName )
            trackEvent(viewName, propMap)
        }
        fun trackTapEvent(viewName: String, className: String?, tapBtn: String, props:Map<String, Any?>?){
            val propMap = HashMap<String,Any?>()
            propMap[classNameKey] = className
            propMap[eventKey] = tapValue
            propMap[buttonNameKey] = tapBtn
            if((props != null) && props.isNotEmpty()) {
                props.forEach {
                    propMap[it.key] = it.value
                }
            }
            Log.d(TAG, "track event on :" + viewName + ", tap:" + tapBtn)
            trackEvent(viewName, propMap)
        }
        /**
         * Unlike the other helpers, this sets no event key and does not go through trackEvent. The
         * merged map becomes the SearchProperties extras, viewName the content id and keyword the
         * search string. The disable check runs only after the object is built.
         */
        fun trackSearchEvent(viewName: String, className: String?, pageUrl: String, keyword: String, props:Map<String, Any?>?){
            val propMap = HashMap<String,Any?>()
            propMap[urlKey] = pageUrl
            propMap[classNameKey] = className
            if((props != null) && props.isNotEmpty()) {
                props.forEach {
                    propMap[it.key] = it.value
                }
            }
            val searchProperties = SearchProperties()
            searchProperties.setContentId(viewName)
            searchProperties.setSearchString(keyword)
            searchProperties.setExtras(propMap)
            Log.d(TAG, "track webview search event:[" + viewName + "],url:" + pageUrl + ",keyword:" + keyword )

            if(AppTracker.isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled!")
                return
            }
            Repro.trackSearch(searchProperties)
        }
        /**
         * eventName is stored as a property while viewName stays the tracked name, so one view can
         * record several kinds of completion.
         */
        fun trackCompleteEvent(viewName: String, className: String?, eventName:String, props:Map<String, Any?>?){
            val propMap = HashMap<String,Any?>()
            propMap[classNameKey] = className
            propMap[eventKey] = completeValue
            propMap[eventNameKey] = eventName
            if((props != null) && props.isNotEmpty()) {
                props.forEach {
                    propMap[it.key] = it.value
                }
            }
            Log.d(TAG, "track event on :" + viewName + ", completed event:" + eventName)
            trackEvent(viewName, propMap)
        }
        /**
         * A null props is replaced by an empty HashMap, so Repro.track always gets a map;
         * eventName is passed on as given, even when null.
         */
        fun trackEvent(eventName: String?, props:Map<String, Any?>?){
            if(props==null) {
                if(AppTracker.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                    return
                }
                Repro.track(eventName, HashMap())
            } else {
                if(AppTracker.isReproDisabled()){
                    Log.d(TAG, "@@@ repro is disabled!")
                    return
                }
                Repro.track(eventName, props)
            }
        }

        /**
         * Tests only whether "repro" is present, whatever its type or value, unlike getReproKey,
         * which needs a string. A null bundle gives false.
         */
        fun hasReproKey(bundle:Bundle?):Boolean{
            if(bundle != null) {
                return bundle.containsKey("repro")
            }
            return false
        }
    }
}
