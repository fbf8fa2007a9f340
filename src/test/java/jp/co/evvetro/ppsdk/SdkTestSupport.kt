package jp.co.evvetro.ppsdk

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.l2.PP3CSDKController
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.GZIPOutputStream

/** What the SDK's tests share: a fresh process, the start behind the licence check, waiting. */
object SdkTestSupport {
    /**
     * A fresh process for the SDK: the app's meta-data (server addresses), WorkManager as
     * androidx.startup makes it, and a new SDK singleton.
     */
    fun freshProcess(app: Application, metaData: Map<String, String>) {
        val bundle = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        metaData.forEach { (key, value) -> bundle.putString(key, value) }
        WorkManagerImpl.setDelegate(null)
        WorkManager.initialize(app, Configuration.Builder().setDefaultProcessName(app.packageName).build())
        PPSDKManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun controller(app: Application): PP3CSDKController = PPSDKManager.sharedManager(app).testGetSDKController()

    /** What an accepted authentication would hand over: the test applies it itself, behind the licence check. */
    fun startBehindTheLicenceCheck(app: Application, settings: JSONObject) {
        val controller = controller(app)
        PP3CSDKController.applySettings(settings.toString(), controller.mSdkContext)
        controller.mSdkContext.ppsdkStateAccessor.ppsdkStart = true
        controller.updateSDKState(false)
        shadowOf(controller.sdkThread.looper).idle()
    }

    fun gzip(root: File, path: String, text: String) {
        val file = File(root, path).apply { parentFile!!.mkdirs() }
        GZIPOutputStream(file.outputStream()).use { it.write(text.toByteArray()) }
    }

    fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}
