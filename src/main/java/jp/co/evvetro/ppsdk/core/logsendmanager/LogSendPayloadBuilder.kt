/*
 * Builds one log upload: headers naming the app and device from LogSenderManager's fields, and a
 * body that wraps each log row with its data parsed as JSON.
 */
package jp.co.evvetro.ppsdk.core.logsendmanager

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogDBEntity
import org.json.JSONArray
import org.json.JSONObject

/** The headers and JSON body of one log batch, for the device that LogSenderManager describes. */
class LogSendPayloadBuilder {
    companion object {
        /**
         * Giving createBody the same nowMillis keeps this header equal to the body's send_time.
         */
        fun createHeaders(nowMillis: Long): HashMap<String, String> = hashMapOf(
            "Content-Type" to "application/json",
            "X-PPSDK-PACKAGE" to LogSenderManager.packageName,
            "X-PPSDK-UUID" to LogSenderManager.uuid,
            "X-PPSDK-APP-AUTH-KEY" to LogSenderManager.appAuthKey,
            "X-PPSDK-PPM-VER" to LogSenderManager.ppmVer,
            "X-PPSDK-SEND-TIME" to nowMillis.toString()
        )

        fun createBody(nowMillis: Long, logs: List<PP3CLogDBEntity>): String {
            val entries = JSONArray()
            for (log in logs) {
                // Each row's logData must be a JSON object, or the JSONObject constructor throws
                // and no body is built; an empty list gives "logs": [].
                entries.put(JSONObject()
                    .put("id", log.id)
                    .put("type", log.logType)
                    .put("created", log.created)
                    .put("data", JSONObject(log.logData)))
            }
            return JSONObject().put("uuid", LogSenderManager.uuid).put("send_time", nowMillis).put("logs", entries).toString()
        }
    }
}
