/*
 * Performs a blocking HTTP GET and returns the body as a string, decoding plain or gzip-compressed
 * JSON according to the URL. fetch checks debug mode first, then has openConnection2 build and
 * connect the request with trimmed headers, reads headers, status and body, and disconnects. In
 * debug mode one JSON record of request and response details is appended to a history list in
 * shared preferences, whether the fetch succeeds, fails with an exception or throws an error.
 */
package jp.co.evvetro.ppsdk.core.s3access

import android.content.Context
import android.text.TextUtils
import android.util.Pair
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSharePreferenceAccessorIF
import jp.co.evvetro.ppsdk.core.util.DebugUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * S3 リソース取得用の HTTP GET クライアント。
 * デバッグ時はリクエスト/レスポンスを履歴として保存する。
 */
object HttpFetcher {
    /**
     * Returns the body only for status 200 on a .json? or .json.gz? URL; any other status, URL
     * shape or caught exception yields null.
     */
    fun fetch(
        context: Context,
        sharePreferenceAccessor: PP3CSharePreferenceAccessorIF,
        url: String,
        header: ArrayList<Pair<String, String>>
    ): String? {
        var responseCode = ""
        var responseHeaders = ""
        var responseData: String? = null
        val historyRecord = JSONObject()
        // HTTP リクエストを debug 履歴に保存する
        fun saveHistory() {
            historyRecord.put("request_response_code", responseCode)
            historyRecord.put("request_response_data", responseData)
            historyRecord.put("request_response_headers", responseHeaders)
            try {
                // Each call reads the whole stored array, appends one record and writes it back.
                // If the stored text is not a valid JSON array, the record is dropped silently.
                // Fetches on other threads append under the same lock, so none is lost.
                synchronized(HttpFetcher) {
                    val stored = sharePreferenceAccessor.getString("debug.request_url_history", null)
                    val array: JSONArray = if (!TextUtils.isEmpty(stored)) JSONArray(stored) else JSONArray()
                    array.put(historyRecord)
                    sharePreferenceAccessor.putString("debug.request_url_history", array.toString())
                }
            } catch (e: Exception) {
            }
        }

        // If the debug check itself throws, fetch returns null before any connection is opened or
        // any history is written.
        val isDebug: Boolean = try {
            DebugUtil.isDebugMode(context)
        } catch (e: Exception) {
            return null
        }

        fun finish(): String? {
            if (isDebug) saveHistory()
            return responseData
        }

        var conn: HttpURLConnection? = null
        try {
            var body: String?
            conn = openConnection2(url, header)
            // These fields are added after openConnection2 has already connected, so request_time
            // is taken after the connection, not before it.
            if (isDebug) {
                historyRecord.put("request_time", System.currentTimeMillis())
                historyRecord.put("request_url", url)
                historyRecord.put("request_method", "GET")
                historyRecord.put("request_headers", header)
                historyRecord.put("request_queryParams", HashMap<String, String>())
                historyRecord.put("request_requestBody", JSONObject())
            }
            if (conn != null) {
                val headers = conn.headerFields
                if (!headers.isNullOrEmpty()) {
                    val responseHeadersCache = JSONArray()
                    var nullIdx = 1
                    for (set in headers.entries) {
                        if (set.key == "X-Cache") {
                            set.value[0].contains("Hit")
                        }
                        if (isDebug) {
                            val headerRecord = JSONObject()
                            // HttpURLConnection reports the status line under a null key; each
                            // null key is stored as the label plus a counter, so the first becomes
                            // suffix 1 and a second would become suffix 2.
                            headerRecord.put(set.key ?: ("キー無し_" + nullIdx.also { nullIdx = it + 1 }), set.value)
                            responseHeadersCache.put(headerRecord)
                        }
                    }
                    responseHeaders = if (responseHeadersCache.length() > 0) responseHeadersCache.toString() else ""
                } else responseHeaders = ""
                responseCode = conn.responseCode.toString()
                if (conn.responseCode == 200) {
                    // The URL decides decoding: a path with .json? is read as text in the default
                    // charset, one with .json.gz? is gunzipped and read as UTF-8, and anything
                    // else gives null even on 200. Lines are joined without separators, so
                    // newlines in the body are removed.
                    body = if (url.contains(".json?")) {
                        val sb = StringBuilder()
                        BufferedReader(InputStreamReader(conn.inputStream)).forEachLine {
                            sb.append(it)
                        }
                        sb.toString()
                    } else {
                        if (url.contains(".json.gz?")) {
                            val reader = BufferedReader(
                                InputStreamReader(
                                    GZIPInputStream(conn.inputStream),
                                    "utf-8"
                                )
                            )
                            val sb = StringBuffer()
                            var line: String? = reader.readLine()
                            while (line != null) {
                                sb.append(line)
                                line = reader.readLine()
                            }
                            sb.toString()
                        } else null
                    }
                    responseData = body
                } else {
                    conn.responseCode
                }
            }

            try {
                conn?.disconnect()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
            // On any Exception the connection is closed and the body discarded; control then
            // reaches finish, which still saves history in debug mode.
            conn?.disconnect()
            responseData = null
        } catch (e: Throwable) {
            // Throwables that are not Exceptions are recorded in debug history and rethrown, so
            // finish is not reached.
            responseData = null
            if (isDebug) saveHistory()
            throw e
        }

        return finish()
    }

    /**
     * 調整付き HttpURLConnection を open する。
     */
    fun openConnection2(url: String, header: ArrayList<Pair<String, String>>): HttpURLConnection? {
        try {
            val urlO = URL(url)
            val conn = urlO.openConnection() as HttpURLConnection
            // Both timeouts are 60000 ms, so a stalled connect or read can each wait up to 60
            // seconds.
            conn.readTimeout = 60000
            conn.connectTimeout = 60000
            conn.requestMethod = "GET"
            try {
                val userAgent = System.getProperty("http.agent")
                if (!TextUtils.isEmpty(userAgent)) conn.setRequestProperty(
                    "User-Agent",
                    userAgent
                )
            } catch (e: Exception) {
            }
            for (pair in header) {
                val name = pair.first

                // A null header value throws here and is caught below, so the whole call returns
                // null instead of skipping that header.
                val value = pair.second!!

                /*
                 * trim
                 */
                var st = 0
                // Strips leading and trailing characters at or below space, like String.trim: for
                // "  abc \n" st stops at 2 and en at 4, giving "abc"; an all-blank value ends with
                // st past en and yields an empty string.
                var en = value.length - 1
                var beginning = true
                while (st <= en) {
                    val match = (if (beginning) value[st] else value[en]) <= ' '
                    if (beginning) {
                        if (!match) beginning = false else st++
                    } else {
                        if (!match) break
                        en--
                    }
                }

                conn.setRequestProperty(name, value.subSequence(st, en + 1).toString())
            }
            // Connecting here makes DNS or connect failures surface inside this try and turn into
            // a null return.
            conn.connect()
            return conn
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
