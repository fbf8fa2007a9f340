package jp.co.evvetro.ppsdk.core.interfaces

/** The notice side's answer to an event: posts the notices it names; true when one was posted. */
interface PP3CDetectNoticeManagerIF {
    fun triggerEvent(eventType: PP3CLibraryRelayDataEntity.EventType, entity: PP3CLibraryRelayDataEntity): Boolean
}
