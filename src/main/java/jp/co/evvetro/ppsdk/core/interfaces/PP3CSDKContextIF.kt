package jp.co.evvetro.ppsdk.core.interfaces

import android.content.Context
import jp.co.evvetro.ppsdk.core.checkin.CheckInManager
import jp.co.evvetro.ppsdk.core.l3.PP3CAppSettingAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CDebugLogGenerator
import jp.co.evvetro.ppsdk.core.l3.PP3CLocationLogGenerator
import jp.co.evvetro.ppsdk.core.l3.PP3CPPSdkStateAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CS3ResourceManager
import jp.co.evvetro.ppsdk.core.l3.PP3CUserDataAccessor

/** Everything the SDK's parts share: the app's context, stored state, logs, network and tasks. */
interface PP3CSDKContextIF {
    var applicationContext: Context
    val debugLogGenerator: PP3CDebugLogGenerator
    val sharePreferenceAccessor: PP3CSharePreferenceAccessorIF
    val remoteConfigAccessor: PP3CRemoteConfigAccessorIF
    val appSettingAccessor: PP3CAppSettingAccessor
    val userDataAccessor: PP3CUserDataAccessor
    val ppsdkStateAccessor: PP3CPPSdkStateAccessor
    val logDBAccessor: PP3CLogDBAccessorIF
    val networkAccessor: PP3CNetworkAccessorIF
    val appAuthClient: PP3CNetworkAccessorIF
    val taskManager: PP3CTaskManagerIF
    val logSenderManager: PP3CLogSenderManagerIF
    val s3ResourceAccessor: PP3CS3ResourceAccessorIF
    val s3ResourceManager: PP3CS3ResourceManager
    val locationLogGenerator: PP3CLocationLogGenerator
    val locationCheckIn: CheckInManager

    /** Whether notices are on: the SDK works and the app has not turned the notice service off. */
    val noticeState: Boolean

    /** The notice side that answers relayed events, once the notice library has loaded. */
    var detectNoticeManager: PP3CDetectNoticeManagerIF

    fun setNoticeContext(noticeContext: Any?)

    fun setGeoContext(geoContext: Any?)

    /** Receivers of the events one library relays to the others. */
    fun addRelayReceiver(receiver: (PP3CLibraryRelayDataEntity) -> Unit)

    fun relay(entity: PP3CLibraryRelayDataEntity)
}
