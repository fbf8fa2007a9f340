/*
 * Registers a user-log task and a before-send callback at construction; each generateUserLog call
 * writes one JSON user log to the log DB and records when it did so.
 */
package jp.co.evvetro.ppsdk.core.userlog

import android.os.Build
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import org.json.JSONObject
import java.util.Date

/**
 * Writes the user log (the device and the user's segments, ids and services), at most once per
 * interval, and before each log send.
 */
class UserLogGenerator(val sdkContext: PP3CSDKContextIF) {
    /**
     * True only while the SDK state is WORK.
     */
    val enabled: Boolean
        get() = sdkContext.ppsdkStateAccessor.ppSdkState == PP3CPPSdkState.WORK

    init {
        sdkContext.taskManager.addTask(UserLogGenerateTask(this), false)
        sdkContext.logSenderManager.addBeforeLogSendCallback("GenerateUserLogCallback", UserLogGenerateAction(this))
    }

    fun generateUserLog() {
        val user = sdkContext.userDataAccessor
        val state = sdkContext.ppsdkStateAccessor
        // Null ids are left out of the log, since JSONObject.put with a null value removes the
        // key.
        val log = JSONObject()
            .put("uuid", user.getUuid())
            .put("log_link_id", user.getLogLinkId())
            .put("push_member_id", user.getPushMemberId())
            .put("segments", JSONObject(user.getUserSegmentAll() as Map<*, *>))
            .put("geo", state.isGeoStart)
            .put("notice", state.isNoticeStart)
            .put("beacon", state.isBeaconStart)
            .put("os", "Android " + Build.VERSION.RELEASE)
            .put("model", Build.MODEL)
        sdkContext.logDBAccessor.insert("user", true, log.toString())
        // Stores the current time in milliseconds under user_log_create_interval after the insert.
        sdkContext.sharePreferenceAccessor.putLong("user_log_create_interval", Date().time)
    }
}
