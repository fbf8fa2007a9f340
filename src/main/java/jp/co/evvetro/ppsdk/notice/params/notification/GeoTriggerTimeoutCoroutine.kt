package jp.co.evvetro.ppsdk.notice.params.notification

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class GeoTriggerTimeoutCoroutine(private val handler: GeoTriggerHandler, private val relayEntity: PP3CLibraryRelayDataEntity) {

    /**
     * Returns the geo trigger's Boolean, or Unit if it runs past 27000 ms (27 s). Callers must
     * handle both types.
     */
    suspend fun trigger(): Any {
        return try {
            withTimeout(27000) {
                GeoTriggerCoroutine(handler, relayEntity).triggerGeo()
            }
        } catch (e: TimeoutCancellationException) {
            // タイムアウト時は何もしない
            Unit
        }
    }
}
