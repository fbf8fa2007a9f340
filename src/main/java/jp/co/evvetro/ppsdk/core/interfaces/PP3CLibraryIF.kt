package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

/** A library of the SDK (geo, notice) that the applied settings load. */
interface PP3CLibraryIF {
    fun initLibrary(sdkContext: PP3CSDKContextIF)

    fun requestLibraryPermissionDialog(permitList: ArrayList<String>)

    fun updateState(sdkThread: HandlerThread)
}
