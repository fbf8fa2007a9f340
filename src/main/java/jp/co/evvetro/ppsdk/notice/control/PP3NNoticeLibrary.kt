/*
 * Connects the notification module to the SDK's library interface. initLibrary records the SDK
 * context, writes the module version into app settings and initializes the shared controller.
 * Permission checks and state updates are then routed from the SDK through this object.
 * initLibrary must run first: updateState reads the lateinit controller and throws
 * UninitializedPropertyAccessException otherwise, and requestLibraryPermissionDialog returns early
 * without a context.
 */
package jp.co.evvetro.ppsdk.notice.control

import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread
import androidx.core.content.ContextCompat
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.util.NoticeChannelUtil

/**
 * PP3NNoticeLibrary
 */
object PP3NNoticeLibrary : PP3CLibraryIF {

    private var mSdkContext: PP3CSDKContextIF? = null
    private lateinit var noticeController: PP3NNoticeController

    /**
     * initLibrary
     * @param sdkContext PP3CSDKContextIF
     */
    @Override
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {

        val applicationContext = sdkContext.applicationContext
        mSdkContext = sdkContext
        sdkContext.appSettingAccessor.setNoticeVer("3.7.0")

        val instance = PP3NNoticeController.getInstance()
        this.noticeController = instance
        instance.init(sdkContext)
    }

    /**
     * requestLibraryPermissionDialog
     * @param permitList ArrayList<String> 
     */
    @Override
    @Throws(PackageManager.NameNotFoundException::class)
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
        val sdkContext = mSdkContext?: return
        val applicationContext = sdkContext.applicationContext

        // Before Android 13 nothing is done here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // For apps that target below Android 13, the system shows its notification prompt when
            // the app creates a channel, so a channel is created here instead of asking for the
            // permission.
            if (Build.VERSION_CODES.TIRAMISU > applicationContext.applicationInfo.targetSdkVersion) {
                NoticeChannelUtil.createNoticeChannel(sdkContext)
            } else {
                // Apps targeting Android 13 or later need the POST_NOTIFICATIONS runtime
                // permission; it is added to the caller's permitList only while it is denied.
                val hasPermission = ContextCompat.checkSelfPermission(applicationContext, "android.permission.POST_NOTIFICATIONS")
                if (hasPermission == PackageManager.PERMISSION_DENIED) {
                    permitList.add("android.permission.POST_NOTIFICATIONS")
                }
            }
        }
    }

    /**
     * updateState
     * @param sdkThread HandlerThread
     */
    @Override
    override fun updateState(sdkThread: HandlerThread) {
        // Delegates to the controller set in initLibrary.
        noticeController.updateState(sdkThread)
    }
}
