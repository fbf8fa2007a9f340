/*
 * Tests the notice library on a started SDK with NOTICE enabled and a notice resource update
 * interval of 0. Gzipped notice files are written under the data stub's folder and pulled in by
 * running UpdateNoticeResourceTask directly. One test checks that the notice database and shared
 * preferences follow those files. Another relays a geo event, which posts a notification whose tap
 * opens the notice URL and logs a click. A third checks that old notice events are deleted while
 * recent ones remain.
 */
package jp.co.evvetro.ppsdk.notice

import android.app.NotificationManager
import android.content.Intent
import jp.co.evvetro.ppsdk.SdkTestSupport
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.notice.control.DeleteNoticeEventTask
import jp.co.evvetro.ppsdk.notice.control.PP3NNoticeController
import jp.co.evvetro.ppsdk.notice.control.noticeresource.UpdateNoticeResourceTask
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.l3.db.dao.NoticeEventDao
import jp.co.evvetro.ppsdk.notice.l3.db.helper.NoticeEventSqliteHelper
import jp.co.evvetro.ppsdk.notice.params.notification.GeoTriggerHandler
import jp.co.quarotia.activity.PPSDKNotificationTopActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PpsdkDataServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoticeLibraryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var data: PpsdkDataServer
    /**
     * Read on every access, so each await sees the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun startTheSdkBehindTheLicenceCheck() {
        data = PpsdkDataServer(folder.root)
        // No log upload here: a closed loopback port.
        SdkTestSupport.freshProcess(app, mapOf("ppsdk_s3_base_url" to data.baseUrl, "ppsdk_log_send_url" to "http://127.0.0.1:9/v3/logs"))
        SdkTestSupport.startBehindTheLicenceCheck(app, JSONObject().put("libraries", JSONArray().put("NOTICE"))
            .put("notice", JSONObject().put("firebase_sender_id", "4711").put("label", "Quarotia notices"))
            .put("remote_config", JSONObject().put("debug.notice_resource_update_interval", 0)))
    }

    @After
    fun stop() = data.close()

    private fun controller() = SdkTestSupport.controller(app)

    private fun sdk() = controller().mSdkContext

    private fun notice() = PP3NNoticeController.getInstance().mNoticeContext!!

    private fun await(what: String, condition: () -> Boolean) = SdkTestSupport.await(what, condition)

    private fun gzip(path: String, text: String) = SdkTestSupport.gzip(folder.root, path, text)

    private fun storeSaleNotice() {
        // Notice 12 is linked to geo tag 3, the tag the geo test's area file uses.
        gzip("notice/jp.co.quarotia/sale.json.gz", """{"notices":[{"id":12,"title":"Sale","message":"50% off","url":"https://shop.test/sale","geo_tag_ids":[3]}]}""")
        UpdateNoticeResourceTask(sdk(), notice().noticeResourceManager).doTask(app)
    }

    @Test
    fun noticeFilesOfTheDataHostAreStoredAndForgottenWithTheirFiles() {
        gzip("notice/jp.co.quarotia/appfrequency.json.gz", """{"max_count":5,"period_seconds":3600}""")
        storeSaleNotice()
        assertEquals("Sale", JSONObject(notice().noticeDBAccessor.getNotice(12)!!.noticeData).getString("title"))
        // The app frequency file is kept as JSON in shared preferences under "app_frequency".
        assertEquals(5, JSONObject(sdk().sharePreferenceAccessor.getString("app_frequency", null)!!).getInt("max_count"))

        File(folder.root, "notice/jp.co.quarotia/sale.json.gz").delete()
        // With the update interval at 0, the 2 ms pause makes the second run happen strictly after
        // the first. That run then finds the file gone and removes notice 12.
        Thread.sleep(2)
        UpdateNoticeResourceTask(sdk(), notice().noticeResourceManager).doTask(app)
        assertNull(notice().noticeDBAccessor.getNotice(12))
    }

    @Test
    fun aGeoEventPostsTheStoredNoticeOfItsTagAndTheTapOpensItsUrl() {
        storeSaleNotice()
        // An arrival relay for tag 3 is enough to post the stored notice linked to that tag.
        sdk().relay(PP3CLibraryRelayDataEntity(PP3CLibraryRelayDataEntity.EventType.geo, PP3CLibraryRelayDataEntity.TriggerEventType.at, geoId = 9, geoTagId = 3))
        await("the geo notice") { notifications.isNotEmpty() }
        val posted = notifications.single()
        assertEquals("Sale", posted.extras.getCharSequence("android.title").toString())

        // The notification's tap intent has the notice click action. Launching the top activity
        // with it opens the notice URL as a new activity and writes a click log.
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(PP3NNoticeController.ACTION_NOTICE_CLICK, tap.action)
        Robolectric.buildActivity(PPSDKNotificationTopActivity::class.java, tap).setup()
        var opened: Intent? = null
        await("the url") { opened = shadowOf(app).nextStartedActivity; opened != null }
        assertEquals("https://shop.test/sale", opened!!.dataString)
        await("the click log") {
            sdk().logDBAccessor.getLogList(true, null, 50)!!.any { it.logType == "notice" && JSONObject(it.logData).optString("action") == "click" }
        }
    }

    @Test
    fun noticeEventsOlderThanTwoYearsAreDropped() {
        val helper = NoticeEventSqliteHelper.getHelper(app)
        // Inserted through the DAO with a creation time years in the past. The helper is then
        // closed before the repository is used.
        NoticeEventDao(helper.writableDatabase).insert(PP3NNoticeEventDBEntity().apply { setNoticeID(1); setNoticeAction("push"); setCreated("2020/01/01 00:00:00.000") })
        helper.close()
        // Registered through the repository without a creation time, unlike the event above.
        notice().noticeEventRepository.registerNoticeEventData(PP3NNoticeEventDBEntity().apply { setNoticeID(2); setNoticeAction("push") })
        DeleteNoticeEventTask(sdk(), notice()).doTask(app)
        // After the delete task only one push event remains, and it is the newly registered event
        // 2.
        assertEquals(1, notice().noticeEventRepository.countNoticeEventsSince("push", ""))
        assertNotNull(notice().noticeEventRepository.getNoticeEvent(2, "push", ""))
    }
}
