/*
 * Turns the SDK's geo event broadcast back into a PPGEOResult and hands it to the app's
 * onGeoEvent.
 */
package jp.co.evvetro.ppsdk.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The app's receiver of geo events: onGeoEvent gets each one. */
abstract class PPGEOReceiver : BroadcastReceiver() {
    companion object {
        const val PP_GEO_EVENT_ACTION = "jp.evvetro.ppsdk3.android.geo.event"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != PP_GEO_EVENT_ACTION) return
        // A missing or unknown geo_event drops the broadcast; a missing geo_id reads as -1 and
        // missing tags as an empty list.
        val event = intent.getStringExtra("geo_event")?.let { value -> PPGEOResult.GeoEvent.values().firstOrNull { it.value == value } } ?: return
        onGeoEvent(context, PPGEOResult(intent.getIntExtra("geo_id", -1), intent.getStringExtra("geo_name"),
            intent.getStringArrayListExtra("geo_tags").orEmpty(), event))
    }

    abstract fun onGeoEvent(context: Context?, geoInfo: PPGEOResult): Boolean
}
