package app.api

import java.net.HttpURLConnection
import java.net.URL
import logging.Logger

/** HTTP calls over HttpURLConnection. */
open class ApiClient {

    /** Requests [url] and answers a [ConfigResponse]; a failed connection answers an unsuccessful one. */
    @Suppress("UNCHECKED_CAST")
    fun <T> request(url: String, body: String?, headers: Map<String, String>, isPost: Boolean): T =
        call(url, body, headers, isPost) as T

    private fun call(url: String, body: String?, headers: Map<String, String>, isPost: Boolean): ConfigResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = if (isPost) "POST" else "GET"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            for ((name, value) in headers) connection.setRequestProperty(name, value)
            if (isPost && body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val ok = code in 200..299
            val text = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.use { it.readText() }
            ConfigResponse(ok, text, code)
        } catch (e: Exception) {
            Logger.info(TAG, "request failed: $url", e)
            ConfigResponse(false, e.message, -1)
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val TAG = "ApiClient"
        const val TIMEOUT_MS = 15000
    }
}

/** The API client the ObjectFactory makes. */
class ApiManager : ApiClient()
