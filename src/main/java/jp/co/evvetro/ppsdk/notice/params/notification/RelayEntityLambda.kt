package jp.co.evvetro.ppsdk.notice.params.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity

/**
 * Relay-data callback that passes each entity to the handler. Exceptions thrown by the handler are
 * swallowed.
 */
class RelayEntityLambda(val handler: GeoTriggerHandler) : Function1<PP3CLibraryRelayDataEntity, Unit> {

    override fun invoke(entity: PP3CLibraryRelayDataEntity) {
        try {
            handler.handleRelayEntity(entity)
        } catch (exception: Exception) {
        }
    }
}
