/*
 * Checks that ImagePrefetcher downloads every image a message names at density 2.0, caches each
 * bitmap under its URL and calls back on the UI thread. A local HTTP server records each request
 * path. It answers 200 with the drawable PNG only when the path contains @2x, and 404 otherwise.
 * prefetch runs the task, then drains the main looper so the callback has run before the outcome
 * is read.
 */
package app.image

import android.os.Looper
import app.message.CloseBlock
import app.message.ImageBlock
import app.message.Message
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ImagePrefetcherTest {
    private val png = java.io.File("src/main/res/drawable/push_ico.png").readBytes()
    private val served = mutableListOf<String>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun serveImages() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            served += exchange.requestURI.path
            val found = exchange.requestURI.path.contains("@2x")
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) png.size.toLong() else -1)
            if (found) exchange.responseBody.write(png)
            exchange.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/img"
        // The background work runs on a worker thread of its own, as on a device.
        ShadowPausedAsyncTask.overrideExecutor { Thread(it).apply { start(); join() } }
    }

    @After
    fun stop() = server.stop(0)

    /** The callback's outcome; each callback must come on the UI thread. */
    private fun prefetch(message: Message): String {
        var outcome = "none"
        ImagePrefetcher(message, 2.0f, object : ImagePrefetcher.Callback {
            override fun onSuccess() { outcome = if (Looper.myLooper() == Looper.getMainLooper()) "success" else "off the UI thread" }
            override fun onFailure() { outcome = if (Looper.myLooper() == Looper.getMainLooper()) "failure" else "off the UI thread" }
        }).prefetch()
        // Without idling the main looper, a callback posted to it would not have run yet and
        // outcome would still read none.
        shadowOf(Looper.getMainLooper()).idle()
        return outcome
    }

    @Test
    fun cardImagesAreFetchedAtTheDensityAndCached() {
        val card = Message.fromJson(JSONObject("""{"type":"card","image":{"url":"$base/card.png"},
            "blocks":[{"type":"image","image":{"url":"$base/banner.jpg"}},{"type":"text"},{"type":"close","image":{"url":"$base/x.png"}}]}"""))
        assertEquals("success", prefetch(card))
        // The @2x suffix goes before the extension, and the text block has no image, so it makes
        // no request.
        assertEquals(listOf("/img/card@2x.png", "/img/banner@2x.jpg", "/img/x@2x.png"), served)
        val cache = ImageCacheManager.getInstance().bitmapCache
        served.forEach { assertNotNull(cache.get("http://127.0.0.1:${server.address.port}$it")) }
        val blocks = (card as app.message.CardMessage).blocks
        // The fetched URLs are also written back into the image and close blocks.
        assertEquals("$base/banner@2x.jpg", (blocks[0] as ImageBlock).image.url)
        assertEquals("$base/x@2x.png", (blocks[2] as CloseBlock).image.url)
    }

    @Test
    fun swipeCardsAreFetchedAndAnUnreachableServerFails() {
        val swipe = Message.fromJson(JSONObject("""{"type":"swipe","cards":[{"imageUrl":"$base/a.png"},{"imageUrl":"$base/b.v2.png"},{"imageUrl":"$base/c"}]}"""))
        assertEquals("success", prefetch(swipe))
        assertEquals(listOf("/img/a@2x.png", "/img/b.v2@2x.png", "/img/c@2x"), served)

        val missing = Message.fromJson(JSONObject("""{"type":"swipe","cards":[{"imageUrl":"$base/gone.png"}]}"""))
        // Stopping the server first makes the fetch fail to connect, which gives the failure
        // callback and leaves no cache entry.
        server.stop(0)
        assertEquals("failure", prefetch(missing))
        assertNull(ImageCacheManager.getInstance().bitmapCache.get("$base/gone@2x.png"))
    }

}
