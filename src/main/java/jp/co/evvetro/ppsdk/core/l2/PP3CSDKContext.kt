/*
 * Builds every shared part of the SDK as a field, top to bottom, so each constructor gets the
 * parts listed above it: preferences first, then the accessors that read them, then the parts
 * handed this. Moving a line changes what already exists when a constructor runs. Libraries reach
 * each other through relay, which calls every receiver added with addRelayReceiver.
 */
package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import jp.co.evvetro.ppsdk.core.checkin.CheckInManager
import jp.co.evvetro.ppsdk.core.consts.PP3CConst
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDetectNoticeManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.l3.PP3CAppSettingAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CDebugLogGenerator
import jp.co.evvetro.ppsdk.core.l3.PP3CLocationLogGenerator
import jp.co.evvetro.ppsdk.core.l3.PP3CLogDBAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CNetworkAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CPPSdkStateAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CRemoteConfigAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CS3ResourceManager
import jp.co.evvetro.ppsdk.core.l3.PP3CSharePreferenceAccessor
import jp.co.evvetro.ppsdk.core.l3.PP3CUserDataAccessor
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSenderManager
import jp.co.evvetro.ppsdk.core.s3access.S3ResourceAccessor
import jp.co.evvetro.ppsdk.core.taskmanager.TaskManager
import jp.co.evvetro.ppsdk.core.userlog.UserLogGenerator

/** Builds and holds the SDK's shared parts; each is made once, after the parts it uses. */
class PP3CSDKContext(context: Context) : PP3CSDKContextIF {
    /**
     * Keeps the application context rather than the one passed in, so holding it does not keep an
     * Activity alive; the setter also repoints PP3CConst.
     */
    override var applicationContext: Context = context.applicationContext
        set(value) {
            field = value
            PP3CConst.context = value
        }

    /**
     * The initializer above skips the setter, so PP3CConst is pointed here, before any part below
     * is built and might read a URL.
     */
    init {
        PP3CConst.context = applicationContext
    }

    override val sharePreferenceAccessor = PP3CSharePreferenceAccessor(applicationContext)
    override val appSettingAccessor = PP3CAppSettingAccessor(sharePreferenceAccessor)
    override val remoteConfigAccessor = PP3CRemoteConfigAccessor(appSettingAccessor)
    override val userDataAccessor = PP3CUserDataAccessor(sharePreferenceAccessor)
    override val ppsdkStateAccessor = PP3CPPSdkStateAccessor(sharePreferenceAccessor)
    override val logDBAccessor = PP3CLogDBAccessor(applicationContext)
    override val debugLogGenerator = PP3CDebugLogGenerator(this)
    override val networkAccessor = PP3CNetworkAccessor()
    /**
     * Each read answers networkAccessor itself, so authentication and log posts share one
     * PP3CNetworkAccessor.
     */
    override val appAuthClient get() = networkAccessor
    override val taskManager = TaskManager(this)
    override val s3ResourceAccessor = S3ResourceAccessor(this)
    override val s3ResourceManager = PP3CS3ResourceManager()
    override val locationLogGenerator = PP3CLocationLogGenerator(this)
    override val locationCheckIn = CheckInManager(this)
    override val logSenderManager = LogSenderManager(this)
    val userLogGenerator = UserLogGenerator(this)
    /**
     * Reading it before the notice side has set it throws UninitializedPropertyAccessException.
     */
    override lateinit var detectNoticeManager: PP3CDetectNoticeManagerIF
    /**
     * relay walks a snapshot, so a receiver added during a relay or from another thread neither
     * disturbs the loop nor gets that event.
     */
    private val relayReceivers = java.util.concurrent.CopyOnWriteArrayList<(PP3CLibraryRelayDataEntity) -> Unit>()

    /**
     * Example: REMOTE_STOP gives false even with notice_start true; WORK with the flag never set
     * gives true, since that flag defaults to true.
     */
    override val noticeState: Boolean
        get() = ppsdkStateAccessor.ppSdkState == PP3CPPSdkState.WORK && ppsdkStateAccessor.isNoticeStart

    override fun setNoticeContext(noticeContext: Any?) {}

    override fun setGeoContext(geoContext: Any?) {}

    override fun addRelayReceiver(receiver: (PP3CLibraryRelayDataEntity) -> Unit) {
        relayReceivers += receiver
    }

    override fun relay(entity: PP3CLibraryRelayDataEntity) {
        // Receivers run in the order they were added, on the caller's thread; one added twice runs
        // twice, and one that throws stops those after it.
        relayReceivers.forEach { it(entity) }
    }
}
