/*
 * Refreshes the SDK's remote configuration once the stored validity window has lapsed. It checks a
 * stored expiry time, fetches the merchant's config from an environment-specific endpoint, and
 * records a success or failure event through the EventBatcher. On success the JSON body is parsed
 * and individual batching, validity and payment-option settings are written into the preference
 * store one by one, so only keys present in the response are overwritten. The expiry time
 * sdk_config_valid_till_ms is the shared state that gates every call, and both the failure path
 * and a response carrying validForMs move it forward.
 */
package app.config

import app.api.ApiClient
import app.api.ApiEnvironment
import app.api.ApiManager
import app.api.ConfigKeys
import app.api.ConfigResponse
import app.environment.Environment
import logging.Logger
import response.ApiResponse
import model.IntentSdkConfig
import model.JsonModel
import events.EventBatcher
import events.ObjectFactory
import events.ServiceLocator
import org.json.JSONObject
import java.util.Date

object SdkConfigSync {

    private const val TAG = "ConfigApi"

    suspend fun syncConfig(objectFactory: ObjectFactory) {

        val intentSdkConfig: IntentSdkConfig = objectFactory.get<IntentSdkConfig>()
        // Skips the network while now is at or before the stored expiry; a missing key reads as 0,
        // so a first run always goes on to fetch.
        if (System.currentTimeMillis() <= intentSdkConfig.preferenceStore.sharedPreferences()
                .getLong("sdk_config_valid_till_ms", 0)
        ) {
            Logger.debug(TAG, "Config refresh not required")
            return
        }
        Logger.debug(TAG, "sdk config sync is required")

        val apiClient: ApiClient = objectFactory.get<ApiManager>()
        val merchantId: String = ObjectFactory.get<String>("com.valdano.android.sdk.MerchantId")


        val keys = ConfigKeys.keys
        val environment = ServiceLocator.getEnvironment(objectFactory)
        // Any environment not listed here maps to the production API.
        val apiEnvironment: ApiEnvironment = when (environment) {
            Environment.SANDBOX -> ApiEnvironment.SIMULATOR_UAT
            Environment.STAGE -> ApiEnvironment.API_STAGE
            Environment.STAGE_SIMULATOR -> ApiEnvironment.SIMULATOR_STAGE
            else -> ApiEnvironment.API_PRODUCTION
        }
        // The {merchantId} placeholder is replaced case-sensitively (ignoreCase is false), and the
        // resulting path is appended after the pg-meta prefix to the base URL.
        val url: String = StringBuilder().append(apiEnvironment.baseUrl).append("/apis/pg-meta").append("/apis/sdk/v3/merchants/{merchantId}/config".replace(
            "{merchantId}",
            merchantId,
            false)).toString()

        val headers = LinkedHashMap<String, String>()
        // Sent with an empty header map.
        val apiResponse: ConfigResponse = apiClient.request<ConfigResponse>(url, null, headers, false)
        if (!apiResponse.isSuccessful) {
            Logger.debug(TAG, "get sdk config failed")
            // On failure the expiry is pushed forward by the last stored validity window, so the
            // following calls do not retry at once; e.g. valid_for 600000 at time T stores
            // valid_till T+600000. If no window was ever stored it reads 0, so the expiry equals
            // now and the next call fetches again.
            val lastValidUntilMs = intentSdkConfig.preferenceStore.sharedPreferences().getLong("sdk_config_valid_for_ms", 0)
            intentSdkConfig.preferenceStore.putLong("sdk_config_valid_till_ms", (System.currentTimeMillis() + lastValidUntilMs))
            val error = apiResponse.message ?: ""
            val currentTime = System.currentTimeMillis()
            val expiresAtLong = intentSdkConfig.preferenceStore.sharedPreferences().getLong("sdk_config_valid_till_ms", 0)
            // Built from the two values written just above, so this equals the timestamp taken on
            // the write a few lines earlier.
            val lastUpdatedAtLong = intentSdkConfig.preferenceStore.sharedPreferences().getLong("sdk_config_valid_till_ms", 0) - intentSdkConfig.preferenceStore.sharedPreferences().getLong("sdk_config_valid_for_ms", 0)
            val eventTags = mapOf(Pair("responseCode", apiResponse.responseCode),
                Pair("error", error),
                Pair("currentTimeStr", Date(currentTime)),
                Pair("expiresAtStr", Date(expiresAtLong)),
                Pair("lastUpdateTimeStr", Date(lastUpdatedAtLong)))
            // Event reporting errors are only logged, and either branch returns, so a failed fetch
            // never reaches the parsing below.
            try {
                val eventBatcher: EventBatcher = ServiceLocator.getObjectFactory().get<EventBatcher>()
                val event = eventBatcher.createEvent("SDK_SYNC_CONFIG_FAILED")
                for ((tagName, value) in eventTags) {
                    event.put(tagName, value)
                }

                eventBatcher.saveEvent(event)
                return
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event")
                return
            }
        } else {

            // send success event
            Logger.debug(TAG, "get sdk config success")
            // The success event is best-effort; an error here is logged and parsing still
            // continues.
            try {
                val eventBatcher: EventBatcher = ServiceLocator.getObjectFactory().get<EventBatcher>()
                val event = eventBatcher.createEvent("SDK_SYNC_CONFIG_SUCCESS")
                eventBatcher.saveEvent(event)
            } catch (e: Exception) {
                Logger.error("EventDebug", "error in send event")
            }
        }


        // parse response

        val sdkConfigResponse = JsonModel.parse(apiResponse.message, objectFactory, ApiResponse::class.java)
        // An unparseable body leaves every stored setting untouched, including the expiry, so the
        // next call fetches again.
        if (sdkConfigResponse == null) {
            Logger.debug(TAG, "not able to parse sdkConfigResponse")
        } else {
            val statusCode = sdkConfigResponse.get<String>("code")
            // Any code other than the exact string SUCCESS is dropped without a log line.
            if (statusCode == "SUCCESS") {
                Logger.debug(TAG, "updating config")
                val data = sdkConfigResponse.get<JSONObject>("data")
                if (data != null) {
                    // Keys are written as they are read, so an exception midway (e.g. a
                    // non-boolean enabled) leaves earlier keys already stored and later ones
                    // unchanged.
                    try {
                        if (data.has("sdkStartupConfig")) {
                            val sdkStartupConfig = data.getJSONObject("sdkStartupConfig")
                            if (sdkStartupConfig.has("eventBatching")) {
                                val eventBatching = sdkStartupConfig.getJSONObject("eventBatching")
                                if (eventBatching.has("enabled")) {
                                    val isEnabled = eventBatching.getBoolean("enabled")
                                    intentSdkConfig.preferenceStore.putBoolean("event_batching_enabled", isEnabled)
                                }
                                if (eventBatching.has("eventIngestionEnabled")) {
                                    val isEventIngestionEnabled = eventBatching.getBoolean("eventIngestionEnabled")
                                    intentSdkConfig.preferenceStore.putBoolean("event_batching_event_ingestion_enabled", isEventIngestionEnabled)
                                }
                                if (eventBatching.has("timeoutMs")) {
                                    val timeOutMs = eventBatching.getLong("timeoutMs")
                                    intentSdkConfig.preferenceStore.putLong("event_batching_timeout_ms", timeOutMs)
                                }
                                if (eventBatching.has("delayMs")) {
                                    val delayMs = eventBatching.getLong("delayMs")
                                    intentSdkConfig.preferenceStore.putLong("event_batching_delay_ms", delayMs)
                                }
                                if (eventBatching.has("batchSize")) {
                                    val batchSize = eventBatching.getInt("batchSize")
                                    // Batch size goes through its own setter instead of a raw put
                                    // call with a key.
                                    intentSdkConfig.preferenceStore.setBatchSize(batchSize)
                                }
                                if (eventBatching.has("localEventSizeLimit")) {
                                    val localLimit = eventBatching.getLong("localEventSizeLimit")
                                    intentSdkConfig.preferenceStore.putLong("event_local_event_size_limit", localLimit)
                                }
                            }

                            // Only a response carrying validForMs moves the expiry forward; e.g.
                            // validForMs 3600000 at time T stores T+3600000, skipping refreshes
                            // for the next hour. Without it the expiry stays lapsed and every call
                            // refetches.
                            if (sdkStartupConfig.has("validForMs")) {
                                val validForMs = sdkStartupConfig.getLong("validForMs")
                                intentSdkConfig.preferenceStore.putLong("sdk_config_valid_for_ms", validForMs)
                                val currentTimeMS = System.currentTimeMillis()
                                intentSdkConfig.preferenceStore.putLong("sdk_config_valid_till_ms", validForMs + currentTimeMS)
                            }

                            if (sdkStartupConfig.has("sdk_config_is_should_show_enabled")) {
                                val shouldShowEnabled = sdkStartupConfig.getBoolean("sdk_config_is_should_show_enabled")
                                intentSdkConfig.preferenceStore.putBoolean("sdk_config_is_should_show_enabled", shouldShowEnabled)
                            }

                            if (sdkStartupConfig.has("paymentOptions")) {
                                val paymentOptionsConfig = sdkStartupConfig.getJSONObject("paymentOptions")
                                if (paymentOptionsConfig.has("enabled")) {
                                    val isPaymentOptionEnabled = paymentOptionsConfig.getBoolean("enabled")
                                    intentSdkConfig.preferenceStore.putBoolean("payment_options_is_enabled",isPaymentOptionEnabled)
                                }
                                if (paymentOptionsConfig.has("timeoutMs")) {
                                    val timeOutMs = paymentOptionsConfig.getLong("timeoutMs")
                                    intentSdkConfig.preferenceStore.putLong("payment_options_api_timeout", timeOutMs)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Only the exception message is reported; the store-failure event is
                        // best-effort, and the error is logged either way.
                        val errorTags: MutableMap<String, Any?> = HashMap()
                        errorTags["error"] = e.localizedMessage
                        try {
                            val eventBatcher: EventBatcher = ServiceLocator.getObjectFactory().get<EventBatcher>()
                            val event = eventBatcher.createEvent("SDK_SYNC_CONFIG_STORE_FAILED")
                            for ((tagName, value) in errorTags) {
                                event.put(tagName, value)
                            }
                            eventBatcher.saveEvent(event)
                        } catch (sendError: Exception) {
                            Logger.error("EventDebug", "error in send event")
                        }
                        Logger.error("IntentSDKConfig", "error while reading intent sdk config" + e.message)
                    }
                }

            }
        }
    }
}
