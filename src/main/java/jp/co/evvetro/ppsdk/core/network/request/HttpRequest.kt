package jp.co.evvetro.ppsdk.core.network.request

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain HTTP GETs of text. */
class HttpRequest {
    /** The body of url as UTF-8 text; throws IOException unless the status is 200. */
    fun get(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = 30000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP " + connection.responseCode + " for " + url)
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
