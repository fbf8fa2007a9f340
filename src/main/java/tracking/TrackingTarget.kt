package tracking

/** The trackers a tracking event may name, by their key in the event's JSON. */
enum class TrackingTarget(val value: String) {
    TrackingByFireBase("firebase"),
    TrackingByRepro("repro"),
    TrackingByAppFlyer("appsflyer"),
    TrackingByAll("all")
}
