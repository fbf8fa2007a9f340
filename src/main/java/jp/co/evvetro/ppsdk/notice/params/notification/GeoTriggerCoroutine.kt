package jp.co.evvetro.ppsdk.notice.params.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

class GeoTriggerCoroutine(private val handler: GeoTriggerHandler, private val relayEntity: PP3CLibraryRelayDataEntity) {

    /**
     * Sends the relay entity to the notice detector as a geo event and returns the detector's
     * result.
     */
    suspend fun triggerGeo(): Boolean {
        // Geoイベントとして通知検知処理へ渡す
        return handler.sdkContext.detectNoticeManager.triggerEvent(PP3CLibraryRelayDataEntity.EventType.geo, relayEntity)
    }
}
