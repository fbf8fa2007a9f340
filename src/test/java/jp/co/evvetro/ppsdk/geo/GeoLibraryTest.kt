/*
 * Exercises the geo library under Robolectric on a started SDK with GEO enabled, location
 * permissions granted and one gzipped area file on the data stub. The file holds area 1, a 200 m
 * circle, with tag 3 "Shops", which carries notice 12 on event "at". Location fixes are fed
 * through PP3GGeoEventReceiver the way the fused provider would deliver them, then the geo
 * thread's looper is idled. Results are read from the library's geo broadcasts, the relay entities
 * passed to the test's receiver, and the geo and log databases.
 */
package jp.co.evvetro.ppsdk.geo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import com.google.android.gms.location.LocationResult
import jp.co.evvetro.ppsdk.SdkTestSupport
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.evvetro.ppsdk.core.checkin.CheckInManager
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryRelayDataEntity
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoContext
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoController
import jp.co.evvetro.ppsdk.geo.l2.PP3GGeoEventReceiver
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import stubs.PpsdkDataServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class GeoLibraryTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var data: PpsdkDataServer
    /**
     * Relays are collected in a copy-on-write list because they may arrive off the test thread.
     */
    private val relayed = CopyOnWriteArrayList<PP3CLibraryRelayDataEntity>()

    @Before
    fun startTheSdkBehindTheLicenceCheck() {
        data = PpsdkDataServer(folder.root)
        // No log upload here: a closed loopback port.
        SdkTestSupport.freshProcess(app, mapOf("ppsdk_s3_base_url" to data.baseUrl, "ppsdk_log_send_url" to "http://127.0.0.1:9/v3/logs"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Written before the start so the area file is already on the data stub when the library
        // first fetches resources.
        SdkTestSupport.gzip(folder.root, "geo/jp.co.quarotia/v1/areas/5339/areas.json.gz", JSONObject()
            .put("geoareas", JSONArray().put(JSONObject().put("id", 1).put("name", "Shop A").put("lat", 35.68).put("lng", 139.76)
                .put("radius", 200).put("geoarea_tags", JSONArray().put(3))))
            .put("geoarea_tags", JSONArray().put(JSONObject().put("id", 3).put("name", "Shops")
                .put("notices", JSONArray().put(JSONObject().put("id", 12).put("event", "at")))))
            .toString())
        SdkTestSupport.startBehindTheLicenceCheck(app, JSONObject().put("libraries", JSONArray().put("GEO")))
        // The receiver is registered after the start, so only relays from this test's fixes are
        // collected.
        sdk().addRelayReceiver { relayed += it }
    }

    @After
    fun stop() = data.close()

    private fun controller() = SdkTestSupport.controller(app)

    private fun sdk() = controller().mSdkContext

    /**
     * Reads the private mGeoContext of the controller singleton by reflection to reach its
     * resource manager, database and thread.
     */
    private fun geo() = PP3GGeoController::class.java.getDeclaredField("mGeoContext").apply { isAccessible = true }
        .get(PP3GGeoController.getInstance()) as PP3GGeoContext

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = System.currentTimeMillis() }

    private fun await(what: String, condition: () -> Boolean) = SdkTestSupport.await(what, condition)

    /** What the fused provider sends: a location result to the SDK's receiver. */
    private fun locationChanged(location: Location) {
        // The Intent carries the action the receiver handles and the extra under which Play
        // services' LocationResult is read.
        PP3GGeoEventReceiver().onReceive(app, Intent("jp.pp.geofence.location.changed")
            .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(location))))
        // The receiver posts its work to the geo thread, so its looper is idled before the test
        // reads any results.
        shadowOf(geo().geoThread!!.looper).idle()
    }

    private fun geoEvents() = shadowOf(app).broadcastIntents.filter { it.action == PPGEOReceiver.PP_GEO_EVENT_ACTION }

    @Test
    fun theMeshsDataFilesAreStoredAndDroppedWithTheirFiles() {
        // A fix inside the area makes updateResource answer "0" and store the area, its tag and
        // the tag's notice.
        assertEquals("0", geo().geoResourceManager.updateResource(fix(35.68, 139.76)))
        val db = geo().geoDBAccessor!!
        assertEquals(1, db.countGeoDBData("geo_data"))
        assertEquals("Shops", db.getGeoTagDataListByGeoTagId(3)!!.geoTagName)
        assertEquals(12, (db.getGeoTagDataAndNoticeDataListByGeoTagId(3)!!.single() as JSONObject).getInt("notice_id"))

        File(folder.root, "geo/jp.co.quarotia/v1/areas/5339/areas.json.gz").delete()
        // With the file removed from the data stub, the next update for the same fix drops the
        // stored area.
        assertEquals("0", geo().geoResourceManager.updateResource(fix(35.68, 139.76)))
        assertEquals(0, db.countGeoDBData("geo_data"))
    }

    @Test
    fun locationsDetectArrivalStayAndLeavingAndRelayThem() {
        // About 14 m from the centre, well inside the 200 m radius, so the first fix is an
        // arrival. It is broadcast with the tag name and relayed with notice 12 and tag 3.
        locationChanged(fix(35.6801, 139.7601))
        assertEquals("at", geoEvents().last().getStringExtra("geo_event"))
        assertEquals(listOf("Shops"), geoEvents().last().getStringArrayListExtra("geo_tags"))
        assertEquals(listOf(12), relayed.single().noticeIds)
        assertEquals(3, relayed.single().geoTagId)

        locationChanged(fix(35.6802, 139.7602))
        // A second fix about 28 m out is still inside, so it reports "inside" instead of a new
        // arrival.
        assertEquals("inside", geoEvents().last().getStringExtra("geo_event"))
        // Into the next mesh (5440): the area of mesh 5339 is still left.
        locationChanged(fix(36.70, 140.80))
        assertEquals("left", geoEvents().last().getStringExtra("geo_event"))
        assertEquals(PP3CLibraryRelayDataEntity.TriggerEventType.left, relayed.last().triggerEvent)
        // Exactly three broadcasts, one for each fix: at, inside and left.
        assertEquals(3, geoEvents().size)

        val logs = sdk().logDBAccessor.getLogList(null, null, 100)!!.map { it.logType }
        // Each fix writes one geo_location log and one geo_event log, giving three of each.
        assertEquals(3, logs.count { it == "geo_location" })
        assertEquals(3, logs.count { it == "geo_event" })
    }

    @Test
    fun afterABootTheWorkerDetectsWithTheLastKnownLocation() {
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.6801, 139.7601))
        // A boot broadcast hands detection to the worker, which uses the last known GPS location
        // instead of a fresh fix.
        PP3GGeoEventReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        await("the geo event after boot") { geoEvents().isNotEmpty() }
        assertEquals(1, geoEvents().single().getIntExtra("geo_id", -1))
        // Waits until every work tagged with the worker's class name is finished before the test
        // ends.
        await("the boot worker's end") { WorkManager.getInstance(app).getWorkInfosByTag(jp.co.evvetro.ppsdk.geo.l2.PP3GGeoWorker::class.java.name).get().all { it.state.isFinished } }
    }

    @Test
    fun checkInAnswersWithTheLocationOrTheReasonItCannot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PPSDKManager.sharedManager(app)
        fun checkIn(): Pair<String, PPCheckInResult> {
            var answer: Pair<String, PPCheckInResult>? = null
            manager.updateLocationAndCheckIn(activity, null) { code, _, result -> answer = code to result }
            await("the check-in answer") { answer != null }
            return answer!!
        }
        // With no last known location yet, check-in answers "1043".
        assertEquals("1043", checkIn().first)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(35.6801, 139.7601))
        // Once a last known location exists, check-in answers "0", returns that location and
        // triggers an arrival broadcast.
        val (code, result) = checkIn()
        assertEquals("0", code)
        assertEquals(35.6801, result.location!!.latitude, 1e-9)
        assertTrue(geoEvents().any { it.getStringExtra("geo_event") == "at" })

        manager.setGeoServiceFlag(false)
        // Switching the geo service off changes the answer to "1031". After serviceStop has run on
        // the SDK thread, the answer becomes "1011".
        assertEquals("1031", checkIn().first)
        manager.serviceStop()
        shadowOf(controller().sdkThread.looper).idle()
        assertEquals("1011", checkIn().first)
    }
}
