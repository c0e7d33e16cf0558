/*
 * Builds a POST form that always carries request=report plus every given parameter and sends it
 * synchronously through the shared HTTP client. The answer is reduced to one boolean. Any
 * exception, whether from the network or from JSON parsing, is logged and yields false.
 */
package app.report

import app.core.AppLog
import app.weather.service.data.server.YoServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.Request
import rs.lib.mp.network.HttpClientProvider

/**
 * Uploads a user weather report to the weather server (request=report), the parameters sent as a
 * form; blocking, so it runs off the main thread.
 */
class WeatherReportSender {
    /** Whether the server took the report. */
    fun send(parameters: Map<String, String>): Boolean {
        val body = FormBody.Builder().add("request", "report")
        // FormBody.Builder appends, so a parameter named request adds a second field rather than
        // replacing the first.
        for ((key, value) in parameters) body.add(key, value)
        val request = Request.Builder().url("${YoServer.url}/weather").post(body.build()).build()
        return try {
            HttpClientProvider.get().newCall(request).execute().use { response ->
                val text = response.body?.string()
                val result = text?.let { Json.parseToJsonElement(it).jsonObject["result"]?.jsonPrimitive?.content }
                AppLog.log("WeatherReportSender", "send: ${response.code} $text")
                // Success needs a 2xx status and a result other than failure. A body without a
                // result field still counts: a 200 with {} gives true. An empty body fails to
                // parse and ends in the catch with false.
                response.isSuccessful && result != "failure"
            }
        } catch (e: Exception) {
            AppLog.log("WeatherReportSender", "send failed: $e")
            false
        }
    }
}
