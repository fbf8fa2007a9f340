/*
 * Builds and holds the shared geo components for one SDK context. The constructor creates the
 * database accessor and state accessor, then starts a HandlerThread. setupComponent creates the
 * log generator, resource manager and detect manager, and passes each of them this context so they
 * can reach one another. setupCallback then calls setup on the detect manager and the resource
 * manager. The three lateinit properties stay unset until setupComponent runs, so reading them
 * earlier, including from setupCallback, throws.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread

import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoContextIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDBAccessorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoDetectManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoLogGeneratorIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoResourceManagerIF
import jp.co.evvetro.ppsdk.geo.interfaces.PP3GGeoStateAccessorIF
import jp.co.evvetro.ppsdk.geo.l2.geodetect.PP3GGeoDetectManager
import jp.co.evvetro.ppsdk.geo.l2.geolog.PP3GGeoLogGenerator
import jp.co.evvetro.ppsdk.geo.l2.georesource.PP3GGeoResourceManager
import jp.co.evvetro.ppsdk.geo.l3.PP3GGeoStateAccessor
import jp.co.evvetro.ppsdk.geo.storage.db.GeoDbAccessor

class PP3GGeoContext(private val sdkContext: PP3CSDKContextIF) : PP3GGeoContextIF {

    override val geoDBAccessor: PP3GGeoDBAccessorIF?
    override val geoThread: HandlerThread?
    override val geoStateAccessor: PP3GGeoStateAccessorIF?

    override lateinit var geoLogGenerator: PP3GGeoLogGeneratorIF
    override lateinit var geoResourceManager: PP3GGeoResourceManagerIF
    override lateinit var geoDetectManager: PP3GGeoDetectManagerIF

    init {
        // The !! makes construction throw if the SDK context has no application context yet.
        this.geoDBAccessor = GeoDbAccessor(sdkContext.applicationContext!!)
        this.geoStateAccessor = PP3GGeoStateAccessor(sdkContext)
        this.geoThread = HandlerThread("PPSDK3G:GeoController")
        // The thread is started here so its looper already exists when PP3GGeoController builds a
        // Handler from it.
        geoThread!!.start()
    }

    override fun setupComponent() {
        this.geoLogGenerator = PP3GGeoLogGenerator(sdkContext, this)
        this.geoResourceManager = PP3GGeoResourceManager(sdkContext, this)
        this.geoDetectManager = PP3GGeoDetectManager(sdkContext, this)
    }

    override fun setupCallback() {
        geoDetectManager.setup()
        geoResourceManager.setup()
    }

}
