// Stand-in for the Supcolo contents service, on loopback only: it registers each user it is sent
// and answers with that user's contents page, under a session it makes for them.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class SupcoloServer : AutoCloseable {
    val users = CopyOnWriteArrayList<JSONObject>()
    /** Told of each request it takes; the start prints it. */
    @Volatile var heard: (String) -> Unit = {}

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/users") { exchange ->
            exchange.use {
                val user = JSONObject(String(it.requestBody.readBytes()))
                heard("${it.requestURI.path} $user")
                val reply = if (user.optString("userId").isEmpty()) {
                    null
                } else {
                    users += user
                    JSONObject().put("url", "http://127.0.0.1:${address.port}/contents?session=${UUID.randomUUID()}").toString().toByteArray()
                }
                it.sendResponseHeaders(if (reply == null) 400 else 200, reply?.size?.toLong() ?: -1)
                reply?.let { bytes -> it.responseBody.write(bytes) }
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/v1/users"

    override fun close() = server.stop(0)
}
