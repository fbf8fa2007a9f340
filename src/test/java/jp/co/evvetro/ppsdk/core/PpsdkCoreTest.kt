/*
 * Drives the core SDK under Robolectric against stub auth, log and data servers. Before each test
 * the singleton and WorkManager are reset and the app's meta-data points the SDK at the stubs.
 * Each test then checks one area: the start/stop state, serviceStart refusals, user data rules,
 * task queues on WorkManager, log batching and expiry, data-host listing, permission requests and
 * the disclosure forms. Tests that need a running SDK skip real authentication and apply settings
 * through SdkTestSupport. Work on the SDK thread advances only when its looper is idled. Callbacks
 * are polled with await, which also idles the main looper.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.net.ConnectivityManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import jp.co.evvetro.ppsdk.SdkTestSupport
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.logsendmanager.DeleteLogTask
import jp.co.evvetro.ppsdk.core.logsendmanager.SendLogTask
import jp.co.evvetro.ppsdk.core.taskmanager.TaskScheduler
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PpsdkAppAuthServer
import stubs.PpsdkDataServer
import stubs.PpsdkLogServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PpsdkCoreTest {
    /**
     * The data stub serves files from this folder. A file written at
     * folder.root/disclosure/user_information.html is reached at data.baseUrl plus that path.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val auth = PpsdkAppAuthServer()
    private val logs = PpsdkLogServer()
    private lateinit var data: PpsdkDataServer

    @Before
    fun pointTheSdkAtTheStubServers() {
        data = PpsdkDataServer(folder.root)
        // The singleton and WorkManager are reset first. All four server addresses, including the
        // disclosure page on the data stub, then lead to stubs created for this test instance.
        SdkTestSupport.freshProcess(app, mapOf(
            "ppsdk_app_auth_url" to auth.url,
            "ppsdk_log_send_url" to logs.url,
            "ppsdk_s3_base_url" to data.baseUrl,
            "ppsdk_disclosure_url" to data.baseUrl + "disclosure/user_information.html",
        ))
    }

    @After
    fun stop() {
        // Each stub is closed after every test, so none outlives the test that opened it.
        auth.close()
        logs.close()
        data.close()
    }

    private fun await(what: String, condition: () -> Boolean) = SdkTestSupport.await(what, condition)

    private fun controller() = SdkTestSupport.controller(app)

    /**
     * Runs whatever is queued on the SDK thread's Robolectric looper. State changes posted by
     * serviceStop or updateSDKState are visible only after this.
     */
    private fun idleSdk() = shadowOf(controller().sdkThread.looper).idle()

    /**
     * The default settings carry only ppm_ver "3.1.0". The log test expects this value back in an
     * upload header.
     */
    private fun startBehindTheLicenceCheck(settings: JSONObject = JSONObject().put("ppm_ver", "3.1.0")) =
        SdkTestSupport.startBehindTheLicenceCheck(app, settings)

    /**
     * serviceStart answers through a callback, so its (code, message) pair is captured and polled
     * for up to ten seconds.
     */
    private fun serviceStart(activity: Activity): Pair<String, String> {
        var result: Pair<String, String>? = null
        PPSDKManager.sharedManager(app).serviceStart(activity, null) { code, message -> result = code to message }
        await("serviceStart's answer") { result != null }
        return result!!
    }

    @Test
    fun stateFollowsStartStopAndTheActivityResume() {
        val manager = PPSDKManager.sharedManager(app)
        // sharedManager hands back the same instance on repeated calls within one fresh process.
        assertEquals(manager, PPSDKManager.sharedManager(app))
        Robolectric.buildActivity(Activity::class.java).setup()
        idleSdk()
        // Resuming an activity alone leaves the SDK in STOP, because nothing has applied settings
        // or set ppsdkStart.
        assertEquals(PP3CPPSdkState.STOP, controller().mSdkContext.ppsdkStateAccessor.ppSdkState)

        // With remote_stop true in the applied settings, the state becomes REMOTE_STOP even though
        // the service flag reads as on.
        startBehindTheLicenceCheck(JSONObject().put("libraries", org.json.JSONArray().put("GEO")).put("remote_stop", true))
        assertTrue(manager.getServiceFlag())
        assertEquals(PP3CPPSdkState.REMOTE_STOP, controller().mSdkContext.ppsdkStateAccessor.ppSdkState)
        // serviceStop only takes effect once the SDK looper is idled. After that the flag is off
        // and the state is back to STOP.
        manager.serviceStop()
        idleSdk()
        assertFalse(manager.getServiceFlag())
        assertEquals(PP3CPPSdkState.STOP, controller().mSdkContext.ppsdkStateAccessor.ppSdkState)
    }

    @Test
    fun serviceStartIsRefusedOfflineAndByTheLicenceCheck() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The current network info is kept so it can be restored after the offline check.
        val online = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        // With no active network, serviceStart answers "1002".
        assertEquals("1002", serviceStart(activity).first)

        connectivity.setActiveNetworkInfo(online)
        // Online again, the stub auth server's answer does not pass the licence check.
        // serviceStart then answers "1003" and leaves the service flag off.
        assertEquals("1003", serviceStart(activity).first)
        assertFalse(PPSDKManager.sharedManager(app).getServiceFlag())
    }

    @Test
    fun userDataFollowsTheSdkRules() {
        val manager = PPSDKManager.sharedManager(app)
        // A hyphen in the value is refused while "A1" is stored. The key "tooLongKey" is refused
        // while "userGroup" passes.
        assertTrue(manager.setUserSegmentWithKey("userGroup", "A1"))
        assertFalse(manager.setUserSegmentWithKey("userGroup", "A-1"))
        assertFalse(manager.setUserSegmentWithKey("tooLongKey", "A"))
        assertEquals("A1", manager.getUserSegmentWithKey("userGroup"))
        manager.clearUserSegment()
        assertNull(manager.getUserSegmentWithKey("userGroup"))

        // The boundary for the log link id: 160 characters are accepted and 161 refused.
        assertTrue(manager.setLogLinkId("C".repeat(160)))
        assertFalse(manager.setLogLinkId("C".repeat(161)))
        // An underscore makes the push member id invalid.
        assertTrue(manager.setPushMemberId("m123"))
        assertFalse(manager.setPushMemberId("m_123"))
    }

    @Test
    fun taskQueuesRunInWorkManagerAndStopWithoutCancellingTheAppsWork() {
        val workManager = WorkManager.getInstance(app)
        // The app's own work uses the SDK's worker class but is delayed by a day, so it stays
        // ENQUEUED throughout. It is not built with TaskScheduler.TAG.
        val appWork = OneTimeWorkRequest.Builder(TaskScheduler.QueueWorker::class.java).setInitialDelay(1, java.util.concurrent.TimeUnit.DAYS).build()
        workManager.enqueue(appWork).result.get()
        startBehindTheLicenceCheck()
        // After the start, exactly two works carry TaskScheduler.TAG. The app's work is not among
        // them, since it survives the tag's cancellation below.
        assertEquals(2, workManager.getWorkInfosByTag(TaskScheduler.TAG).get().size)
        // One run of the normal queue, as its scheduled work does it.
        val manager = controller().mSdkContext.taskManager as jp.co.evvetro.ppsdk.core.taskmanager.TaskManager
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            // Runs the normal queue once on IO, blocking until it ends. The test then reads the
            // log the run produced.
            jp.co.evvetro.ppsdk.core.taskmanager.TaskQueueStarter(manager.normalQueue, 1001, this, app).start()
        }
        assertTrue(controller().mSdkContext.logDBAccessor.getLogList(true, null, 10)!!.any { it.logType == "user" })

        PPSDKManager.sharedManager(app).serviceStop()
        idleSdk()
        // serviceStop cancels by the SDK's tag only. Every tagged work ends CANCELLED while the
        // app's untagged work stays ENQUEUED.
        assertTrue(workManager.getWorkInfosByTag(TaskScheduler.TAG).get().all { it.state == WorkInfo.State.CANCELLED })
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(appWork.id).get().state)
    }

    @Test
    fun aTaskLeftWaitingByAStopRunsWhenItsQueueStartsAgain() {
        val queue = jp.co.evvetro.ppsdk.core.taskmanager.TaskQueue()
        val ran = java.util.concurrent.CopyOnWriteArrayList<String>()
        // A task that records its id and declares the given ids as pre-tasks. The first run of any
        // step sets queue.stopped, so "second" is left waiting on "first".
        class Step(id: String, vararg after: String) : jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask(id) {
            init { mPreTasks.addAll(after) }
            override fun doTask(context: android.content.Context): Int {
                ran += mTaskId
                // The SDK stops, as TaskManager does on STOP, while the second task still waits for this one.
                if (ran.size == 1) queue.stopped = true
                return 1
            }
        }
        queue.allTasks.addAll(listOf(Step("first"), Step("second", "first")))
        kotlinx.coroutines.runBlocking(kotlinx.coroutines.Dispatchers.IO) {
            kotlinx.coroutines.withTimeout(10_000) {
                // The first start runs "first", which stops the queue with "second" still waiting.
                // The second start runs "first" again, leaving ran at size 2 without stopping,
                // then "second". The timeout turns a task that never wakes into a failure rather
                // than a hang.
                repeat(2) { jp.co.evvetro.ppsdk.core.taskmanager.TaskQueueStarter(queue, 1001, this, app).start() }
            }
        }
        assertEquals(listOf("first", "first", "second"), ran)
    }

    @Test
    fun logsAreSentInBatchesAndDeletedOrExpired() {
        // Sets a batch size of 2 and a cache log lifetime of 0. The lifetime is what lets
        // DeleteLogTask drop a fresh log below.
        startBehindTheLicenceCheck(JSONObject().put("ppm_ver", "3.1.0")
            .put("remote_config", JSONObject().put("log.send_log_count", 2).put("debug.cache_log_lifetime", 0)))
        val context = controller().mSdkContext
        repeat(3) { context.logDBAccessor.insert("location", false, JSONObject().put("n", it).toString()) }
        val task = SendLogTask(context.logDBAccessor, context.networkAccessor, context.sharePreferenceAccessor, context.remoteConfigAccessor)
        assertEquals(1, task.doTask(app))
        assertTrue(logs.batches.isNotEmpty())
        // Turns each uploaded batch into the list of log objects in its "logs" array.
        val batches = logs.batches.map { batch -> (0 until batch.getJSONArray("logs").length()).map { batch.getJSONArray("logs").getJSONObject(it) } }
        // Every batch opens with a "user" log.
        assertTrue(batches.all { it.first().getString("type") == "user" })
        // All three location logs reach the server across the batches, carrying n 0, 1 and 2.
        assertEquals(listOf(0, 1, 2), batches.flatten().filter { it.getString("type") == "location" }.map { it.getJSONObject("data").getInt("n") }.sorted())
        // Header names are looked up in both spellings, since the stub may keep either case.
        assertEquals(context.userDataAccessor.getUuid(), logs.headers.first()["X-ppsdk-uuid"] ?: logs.headers.first()["X-PPSDK-UUID"])
        // The version of the settings applied in this process.
        assertEquals("3.1.0", logs.headers.first()["X-ppsdk-ppm-ver"] ?: logs.headers.first()["X-PPSDK-PPM-VER"])
        // The database is empty after the send, so logs that were sent are deleted.
        assertTrue(context.logDBAccessor.getLogList(null, null, 10)!!.isEmpty())

        context.logDBAccessor.insert("location", false, "{}")
        // The 5 ms pause puts the new log's time strictly in the past. With a lifetime of 0 it
        // then counts as expired.
        Thread.sleep(5)
        DeleteLogTask(context.logDBAccessor, context.remoteConfigAccessor).doTask(app)
        assertTrue(context.logDBAccessor.getLogList(null, null, 10)!!.isEmpty())
    }

    @Test
    fun aMissingDataHostFolderListsNothing() {
        // Listing a folder that does not exist on the data stub gives null, not an empty list.
        assertNull(controller().mSdkContext.s3ResourceAccessor.listObjects("notice/index.json?t=1"))
    }

    @Test
    fun permissionsAreRequestedThenBackgroundLocation() {
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val manager = PPSDKManager.sharedManager(app)
        manager.requestPermissionsIfNeeded(activity)
        val asked = shadowOf(activity).lastRequestedPermission
        // The first request asks for fine and coarse location together, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The results grant fine location (0) and deny coarse (-1). This answer leads the manager
        // to request background location next.
        manager.onRequestPermissionsResult(activity, asked.requestCode, asked.requestedPermissions, intArrayOf(0, -1))
        assertEquals(listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun userInformationDisclosureIsShownInItsThreeForms() {
        File(folder.root, "disclosure").mkdirs()
        // The disclosure page served by the data stub. Its text is what the dialog form later
        // shows.
        File(folder.root, "disclosure/user_information.html").writeText("<p>送信される情報</p>")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PPSDKManager.sharedManager(app)
        var closed = 0

        // The WebView form only starts its activity, with the page URL as an extra. closed stays 0
        // until the dialog is dismissed.
        manager.showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.WebView, HashMap()) { closed++ }
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(PP3CUserInformationDisclosureWebViewActivity::class.java.name, web.component!!.className)
        assertEquals(data.baseUrl + "disclosure/user_information.html", web.getStringExtra("INTENT_KEY_HTML_URL_PATH"))

        manager.showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.Dialog, HashMap()) { closed++ }
        await("the dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog shows the page's text without its HTML tags.
        assertEquals("送信される情報", shadowOf(dialog).message.toString().trim())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, closed)

        manager.showUserInformationDisclosure(activity, PP3CUserInformationDisclosureType.LowerHalfView, HashMap()) { closed++ }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        await("the panel") { content.childCount == 1 }
        val panel = content.getChildAt(0) as LinearLayout
        (panel.getChildAt(1) as Button).performClick()
        assertEquals(0, content.childCount)
        assertEquals(2, closed)
    }
}
