package jp.co.evvetro.ppsdk.core.interfaces

/**
 * What one library hands another through the SDK: an event (a geo event here) with the geo area,
 * its tag, what happened there, and the notices the tag names.
 */
class PP3CLibraryRelayDataEntity(
    val eventType: EventType,
    val triggerEvent: TriggerEventType,
    val geoId: Int? = null,
    val geoTagId: Int? = null,
    val noticeIds: List<Int> = emptyList()
) {
    enum class EventType { geo, time }

    /** Where the device stands against the area: arrived at it, inside it, or left it. */
    enum class TriggerEventType { at, inside, left }
}
