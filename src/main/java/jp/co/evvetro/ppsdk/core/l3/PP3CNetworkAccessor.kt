/*
 * Posts bodies over HttpURLConnection and answers the status code as a string with the reply text.
 * Authentication and each log batch both go through post; batches go one after another on the
 * caller's thread, each callback called before the next post.
 */
package jp.co.evvetro.ppsdk.core.l3

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The SDK's HTTP posts: the app's authentication and the log batches. Status "0" means no answer. */
class PP3CNetworkAccessor : PP3CNetworkAccessorIF {
    override fun requestAppAuth(url: String, packageName: String, appAuthKey: String?): Pair<String, String?> {
        // A null key is sent as an empty string, so the field is always present.
        val body = JSONObject().put("package_name", packageName).put("app_auth_key", appAuthKey ?: "").toString()
        return post(url, mapOf("Content-Type" to "application/json"), body)
    }

    override fun sendMultiLog(header: Map<String, String>, url: String, sendRequestList: ArrayList<PP3CLogSendObj>) {
        for (request in sendRequestList) {
            // A failed batch does not stop the rest; its callback gets "0" or the error status.
            val (status, reply) = post(url, header, request.body)
            request.callback(status, reply)
        }
    }

    private fun post(url: String, headers: Map<String, String>, body: String): Pair<String, String?> {
        // Connect and read each time out after 30 seconds; any IOException, timeouts included,
        // answers "0" with a null reply.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 30000
            connection.readTimeout = 30000
            connection.doOutput = true
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // Status 400 and up reads the error stream, since inputStream throws for those; a null
            // errorStream gives a null reply.
            val stream = if (status < 400) connection.inputStream else connection.errorStream
            val reply = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            connection.disconnect()
            status.toString() to reply
        } catch (e: IOException) {
            "0" to null
        }
    }
}
