package jp.co.evvetro.ppsdk.geo

/** A geo event as the app's PPGEOReceiver sees it. */
class PPGEOResult(
    val geoId: Int,
    val geoName: String?,
    val geoTags: List<String>,
    val geoEvent: GeoEvent
) {
    enum class GeoEvent(val value: String) { at("at"), inside("inside"), left("left") }
}
