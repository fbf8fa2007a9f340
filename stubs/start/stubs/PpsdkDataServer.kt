// Stand-in for the geo/notice SDK's data host (S3), on loopback only: it serves the files of a
// folder that the test or the start fills, and answers a path ending in "index.json" with the
// listing of the files under that folder.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant

class PpsdkDataServer(val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path.removePrefix("/")
                val file = File(root, path)
                val reply = when {
                    path.endsWith("index.json") -> listing(path.removeSuffix("index.json")).toString().toByteArray()
                    file.isFile -> file.readBytes()
                    else -> null
                }
                it.sendResponseHeaders(if (reply == null) 404 else 200, reply?.size?.toLong() ?: -1)
                reply?.let { bytes -> it.responseBody.write(bytes) }
            }
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    private fun listing(prefix: String): JSONObject {
        val folder = File(root, prefix)
        if (!folder.isDirectory) return JSONObject().put("status_code", 4040)
        val files = JSONArray()
        folder.walkTopDown().filter { it.isFile && it.name != "index.json" }.sortedBy { it.path }.forEach { file ->
            files.put(JSONObject()
                .put("rpath", file.relativeTo(root).invariantSeparatorsPath)
                .put("last_modified", Instant.ofEpochMilli(file.lastModified()).toString()))
        }
        return JSONObject().put("status_code", 2000).put("is_truncated", false).put("prefix", prefix).put("files", files)
    }

    override fun close() = server.stop(0)
}
