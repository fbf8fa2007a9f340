// Stand-in for the geo/notice SDK's log upload server, on loopback only: it keeps every batch it
// receives (its JSON body and headers) and answers 200.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class PpsdkLogServer : AutoCloseable {
    val batches = CopyOnWriteArrayList<JSONObject>()
    val headers = CopyOnWriteArrayList<Map<String, String>>()
    /** Told of each batch it takes; the start prints it. */
    @Volatile var heard: (String) -> Unit = {}

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                batches += JSONObject(String(it.requestBody.readBytes()))
                heard("${it.requestURI.path} ${batches.last()}")
                headers += it.requestHeaders.mapValues { (_, values) -> values.first() }
                it.sendResponseHeaders(200, -1)
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/v3/logs"

    override fun close() = server.stop(0)
}
