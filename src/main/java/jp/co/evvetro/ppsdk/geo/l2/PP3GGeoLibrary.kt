/*
 * Geo library entry point for the SDK. initLibrary stores the geo version in app settings and
 * initialises the shared controller. updateState forwards the SDK thread to that controller and
 * catches any exception. Before initLibrary runs, the controller is null, so updateState does
 * nothing.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3GGeoLibrary : PP3CLibraryIF {

    private var mSdkContext: PP3CSDKContextIF? = null
    private var mGeoController: PP3GGeoController? = null

    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        this.mSdkContext = sdkContext
        sdkContext.appSettingAccessor?.setGeoVer("3.7.0")

        this.mGeoController = PP3GGeoController.getInstance()
        this.mGeoController?.init(sdkContext)
    }

    /**
     * Geo requests no permissions through this path, so the body is empty.
     */
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
    }

    override fun updateState(sdkThread: HandlerThread) {
        try {
            mGeoController?.updateState(sdkThread)
        } catch (e: Exception) {
        }
    }
}
