package app.supcolo

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Registers the user with the Supcolo contents service and opens the contents page it answers
 * with. The service's address comes from meta-data supcolo_api_url, else the service's own host.
 */
object SupcoloRequest {
    private const val DEFAULT_API_URL = "https://api.supcolo.example/v1/users"

    class Response(val isSuccess: Boolean, val url: String?)

    fun send(activity: MainActivity?, userId: String, gender: String, dob: String, prefecture: String, email: String): Response {
        if (activity == null) return Response(false, null)
        val body = JSONObject().put("userId", userId).put("gender", gender).put("dob", dob)
            .put("prefecture", prefecture).put("email", email).toString()
        var response = Response(false, null)
        // The channel calls on the main thread, where the network may not be used: post on another one.
        val worker = Thread { response = post(apiUrl(activity), body) }
        worker.start()
        worker.join()
        response.url?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
        return response
    }

    private fun apiUrl(context: Context): String =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("supcolo_api_url") ?: DEFAULT_API_URL

    private fun post(url: String, body: String): Response = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        if (connection.responseCode == HttpURLConnection.HTTP_OK) {
            val contentsUrl = JSONObject(connection.inputStream.bufferedReader().use { it.readText() }).optString("url")
            Response(contentsUrl.isNotEmpty(), contentsUrl.ifEmpty { null })
        } else {
            Response(false, null)
        }
    } catch (e: IOException) {
        Response(false, null)
    }
}
