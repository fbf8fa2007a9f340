// Stand-in for the geo/notice SDK's app authentication server, on loopback only. The app
// authentication is a licence check: this server refuses every request (HTTP 401), so no start
// passes it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class PpsdkAppAuthServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                it.requestBody.readBytes()
                val reply = """{"error":"unauthorized"}""".toByteArray()
                it.sendResponseHeaders(401, reply.size.toLong())
                it.responseBody.write(reply)
            }
        }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/app/auth"

    override fun close() = server.stop(0)
}
