// Stand-in for the payment API server (merchant config and event ingestion): a plain replacement that lets the project's code run.
package paystub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * A local HTTP server on the loopback address: GET [CONFIG_PREFIX]{merchantId}/config answers the
 * merchant's startup config given to [putConfig] (404 for a merchant without one), and POST
 * [EVENTS_PATH] keeps each posted batch in [batches].
 */
class PayApiServer : AutoCloseable {

    /** One posted batch: its primer token header and its events. */
    class Batch(val primerToken: String?, val events: List<JSONObject>)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val configs = ConcurrentHashMap<String, JSONObject>()

    val batches: MutableList<Batch> = CopyOnWriteArrayList()
    /** Method and path of every request served, in order. */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl: String
        get() {
            val address = server.address.address
            val host = if (address is Inet6Address) "[${address.hostAddress}]" else address.hostAddress
            return "http://$host:${server.address.port}"
        }

    init {
        server.createContext(CONFIG_PREFIX) { exchange -> handle(exchange) { serveConfig(exchange) } }
        server.createContext(EVENTS_PATH) { exchange -> handle(exchange) { keepBatch(exchange) } }
    }

    fun start(): PayApiServer = apply { server.start() }

    /** Serves [sdkStartupConfig] as [merchantId]'s config from now on. */
    fun putConfig(merchantId: String, sdkStartupConfig: JSONObject) {
        configs[merchantId] = sdkStartupConfig
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange, serve: () -> Pair<Int, JSONObject>) {
        requests.add(exchange.requestMethod + " " + exchange.requestURI.path)
        val (code, body) = try {
            serve()
        } catch (e: Exception) {
            400 to JSONObject().put("code", "BAD_REQUEST").put("message", e.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun serveConfig(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val merchantId = path.removePrefix(CONFIG_PREFIX).removeSuffix("/config")
        val config = configs[merchantId]
        return when {
            exchange.requestMethod != "GET" || !path.endsWith("/config") || merchantId.contains('/') ->
                404 to JSONObject().put("code", "NOT_FOUND").put("message", "no such resource $path")
            config == null ->
                404 to JSONObject().put("code", "MERCHANT_NOT_FOUND").put("message", "no config for merchant $merchantId")
            else ->
                200 to JSONObject().put("code", "SUCCESS").put("data", JSONObject().put("sdkStartupConfig", config))
        }
    }

    private fun keepBatch(exchange: HttpExchange): Pair<Int, JSONObject> {
        if (exchange.requestMethod != "POST") return 405 to JSONObject().put("code", "METHOD_NOT_ALLOWED")
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val events: JSONArray = JSONObject(body).getJSONArray("events")
        batches.add(Batch(exchange.requestHeaders.getFirst("X-Primer-Token"), List(events.length()) { events.getJSONObject(it) }))
        return 200 to JSONObject().put("code", "SUCCESS").put("received", events.length())
    }

    companion object {
        const val CONFIG_PREFIX = "/apis/pg-meta/apis/sdk/v3/merchants/"
        const val EVENTS_PATH = "/apis/events/v1/batch"
    }
}
