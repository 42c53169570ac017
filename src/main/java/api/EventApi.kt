package api

import app.api.ApiClient
import app.api.ApiEnvironment
import app.api.ApiManager
import app.api.ConfigResponse
import app.environment.Environment
import events.ObjectFactory
import events.ServiceLocator
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject

/** The event ingestion API. */
object EventApi {

    private const val TAG = "EventApi"
    const val PATH = "/apis/events/v1/batch"

    /** Posts one batch of events (each a JSON text), with the primer token, to the environment's ingestion API. */
    fun submitEvents(objectFactory: ObjectFactory, primerToken: String, events: Array<String>): Boolean {
        val apiEnvironment = when (ServiceLocator.getEnvironment(objectFactory)) {
            Environment.SANDBOX -> ApiEnvironment.SIMULATOR_UAT
            Environment.STAGE -> ApiEnvironment.API_STAGE
            Environment.STAGE_SIMULATOR -> ApiEnvironment.SIMULATOR_STAGE
            else -> ApiEnvironment.API_PRODUCTION
        }
        val batch = JSONArray()
        for (event in events) batch.put(try { JSONObject(event) } catch (e: Exception) { event })
        val headers = linkedMapOf("Content-Type" to "application/json", "X-Primer-Token" to primerToken)
        val apiClient: ApiClient = objectFactory.get(ApiManager::class.java)
        val response: ConfigResponse = apiClient.request(
            apiEnvironment.baseUrl + PATH, JSONObject().put("events", batch).toString(), headers, true)
        Logger.debug(TAG, "event batch of ${events.size} sent, response ${response.responseCode}")
        return response.isSuccessful
    }
}
