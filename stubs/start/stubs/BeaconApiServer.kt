// Stand-in for the beacon SDK's service (its node and push hosts), on loopback only: it keeps the
// device registrations, custom parameters, contacts, locations and push details it is given, and
// answers each endpoint from that state. Devices it has not registered are refused ("0").
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class BeaconApiServer(port: Int = 0) : AutoCloseable {
    /** Device UUID → the registration fields (advertising id, device UUID, FCM token, Android id). */
    val registrations = ConcurrentHashMap<String, List<String>>()
    val customParameters = ConcurrentHashMap<String, JSONObject>()
    val inquiries = CopyOnWriteArrayList<List<String>>()
    val contactUploads = CopyOnWriteArrayList<JSONObject>()
    val locationUploads = CopyOnWriteArrayList<JSONObject>()
    /** "placeId,num" → {title, message, url}: the push details the service was given. */
    val pushDetails = ConcurrentHashMap<String, JSONObject>()
    @Volatile var serviceUuid: String? = null
    @Volatile var locationCollection = false
    /** Told of each request it takes ("PATH DATA"); the start prints it. */
    @Volatile var heard: (String) -> Unit = {}

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private fun known(uuid: String?) = uuid != null && registrations.containsKey(uuid)

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes()
        val deviceUuid = exchange.requestHeaders.getFirst("X-AIB-DEVICE-UUID")
        val gzipped = exchange.requestHeaders.getFirst("Content-Type") == "application/gzip"
        val upload = if (gzipped && body.isNotEmpty()) JSONObject(String(GZIPInputStream(body.inputStream()).readBytes())) else null
        val req = String(body).split("&").firstOrNull { it.startsWith("req=") }
            ?.let { JSONObject(URLDecoder.decode(it.substring(4), "UTF-8")) }
        val fields = req?.optString("data")?.split(",") ?: emptyList()
        heard("${exchange.requestURI.path} ${req ?: upload ?: ""}")
        val reply: String? = when (exchange.requestURI.path) {
            "/Get/" -> serviceUuid ?: "0"
            "/Areg/" -> { registrations[fields[1]] = fields; "1" }
            "/Areg/custom-params/" -> req!!.getJSONObject("data").let { data ->
                if (known(data.getString("uuid"))) { customParameters[data.getString("uuid")] = data.getJSONObject("params"); "1" } else "0"
            }
            "/Ping/" -> "1"
            "/Ab/" -> if (known(fields[1])) { inquiries += fields; JSONObject().put("inquiries", inquiries.size).toString() } else "{}"
            "/Ble/post-ib/" -> if (known(deviceUuid)) { contactUploads += upload!!; "1" } else "0"
            "/Gps/get-control/" -> JSONObject().put("availability", locationCollection && known(deviceUuid)).toString()
            "/Gps/post-location/" -> if (known(deviceUuid)) { locationUploads += upload!!; "1" } else "0"
            "/Sns/get-detail/" -> (pushDetails["${fields[0]},${fields[1]}"] ?: JSONObject()).toString()
            else -> null
        }
        val bytes = (reply ?: "").toByteArray()
        exchange.sendResponseHeaders(if (reply == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
