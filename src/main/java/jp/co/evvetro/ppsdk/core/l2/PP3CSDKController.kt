package jp.co.evvetro.ppsdk.core.l2

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.core.logsendmanager.LogSenderManager
import org.json.JSONObject

/**
 * Runs the SDK: its context, its thread, and the libraries that the applied settings name. The
 * stored settings are applied again on creation, so a start by the system (boot, location, push)
 * finds the libraries loaded.
 */
class PP3CSDKController private constructor(context: Context) {
    val mSdkContext = PP3CSDKContext(context)
    val sdkThread = HandlerThread("PPSDK3C:SDKController").apply { start() }
    private val sdkHandler = Handler(sdkThread.looper)

    init {
        loadLibraries(mSdkContext.appSettingAccessor.settings, mSdkContext)
    }

    companion object {
        /** The libraries a settings' "libraries" entry may name, by their classes. */
        private val LIBRARY_CLASSES = linkedMapOf(
            "GEO" to "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary",
            "NOTICE" to "jp.co.evvetro.ppsdk.notice.control.PP3NNoticeLibrary"
        )

        fun create(context: Context) = PP3CSDKController(context)

        /** Keeps the settings of the app's authentication reply and loads the libraries they name. */
        fun applySettings(json: String, sdkContext: PP3CSDKContextIF) {
            val settings = JSONObject(json)
            sdkContext.appSettingAccessor.applySettings(settings)
            LogSenderManager.ppmVer = sdkContext.appSettingAccessor.getPpmVer()
            loadLibraries(settings, sdkContext)
        }

        private fun loadLibraries(settings: JSONObject, sdkContext: PP3CSDKContextIF) {
            val names = settings.optJSONArray("libraries") ?: return
            val state = sdkContext.ppsdkStateAccessor
            for (i in 0 until names.length()) {
                val name = names.optString(i)
                val className = LIBRARY_CLASSES[name] ?: continue
                val loaded = if (name == "GEO") state.geo else state.notice
                if (loaded != null) continue
                val library = try {
                    Class.forName(className).getField("INSTANCE").get(null) as PP3CLibraryIF
                } catch (e: ReflectiveOperationException) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug", "ライブラリなし: $name", null)
                    continue
                }
                library.initLibrary(sdkContext)
                if (name == "GEO") state.geo = library else state.notice = library
            }
        }
    }

    private fun libraries(): List<PP3CLibraryIF> = with(mSdkContext.ppsdkStateAccessor) { listOfNotNull(adid, geo, notice, beacon) }

    /** Works out the SDK's state and passes it on, on the SDK's thread, to its parts and libraries. */
    fun updateSDKState(force: Boolean) {
        sdkHandler.post {
            val state = mSdkContext.ppsdkStateAccessor
            state.ppSdkState = when {
                !state.ppsdkStart -> PP3CPPSdkState.STOP
                mSdkContext.appSettingAccessor.settings.optBoolean("remote_stop", false) -> PP3CPPSdkState.REMOTE_STOP
                else -> PP3CPPSdkState.WORK
            }
            mSdkContext.taskManager.updateState(sdkThread)
            mSdkContext.logSenderManager.updateState(sdkThread)
            libraries().forEach { it.updateState(sdkThread) }
        }
    }

    /** Adds the permissions the loaded libraries still need. */
    fun addLibraryPermissionsIfNeeded(permitList: ArrayList<String>) {
        libraries().forEach { it.requestLibraryPermissionDialog(permitList) }
    }
}
