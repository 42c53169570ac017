/*
 * Turns the raw page response string into one ApiResponse and publishes it once through
 * resultLiveData, raising the progress flag around the work. It also records failure and collect
 * events tagged with the host app's package name. As side effects, parsing replaces pgSdkStore
 * when the response carries a store, and an INTENT response sets targetPackageName.
 */
package viewmodel

import events.ObjectFactory
import events.sendEvent
import org.json.JSONException
import org.json.JSONObject
import response.ApiResponse
import response.ApiResult
import response.CollectResponse
import response.ErrorResponse
import response.IntentResponse
import response.ParseError
import response.WebViewResponse

/**
 * Reads the page response, a JSON object whose "type" is INTENT (intentUri, packageName),
 * WEBVIEW (url, payPageContext), ERROR (message) or COLLECT, with an optional "store" object.
 */
class PgV2ViewModel(private val dataFactory: ObjectFactory) : BasePgViewModel() {

    override fun initialize(pageResponse: String?) {
        // Kept across recreation: the first parsed result stands.
        if (resultLiveData.value != null) return
        progressLiveData.value = true
        this.pageResponse = pageResponse
        resultLiveData.value = ApiResult.Success(parse(pageResponse))
        progressLiveData.value = false
    }

    /**
     * Any JSON error becomes a ParseError carrying the exception message. This includes a null
     * text, which is parsed as an empty string, and an INTENT response without intentUri. An
     * unknown or absent type also gives a ParseError naming it, so type "X" gives "unknown page
     * response type: X".
     */
    private fun parse(text: String?): ApiResponse = try {
        val json = JSONObject(text ?: "")
        json.optJSONObject("store")?.let { pgSdkStore = PgSdkStore(it) }
        when (val type = json.optString("type")) {
            "INTENT" -> IntentResponse(json.getString("intentUri"), json.text("packageName"))
                .also { targetPackageName = it.packageName }
            "WEBVIEW" -> WebViewResponse(json.text("url"), json.text("payPageContext"))
            "ERROR" -> ErrorResponse(json.text("message"))
            "COLLECT" -> CollectResponse()
            else -> ParseError("unknown page response type: $type")
        }
    } catch (e: JSONException) {
        ParseError(e.message)
    }

    /**
     * An absent or JSON-null key gives null, and any other value, such as a number, is returned in
     * its string form.
     */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else get(key).toString()

    private val merchantAppId get() = dataFactory.getContext().packageName ?: ""

    override fun logFailure(intentUri: String, packageName: String?, failureReason: String) {
        mapOf(
            "intentUri" to intentUri,
            "targetPackageName" to packageName,
            "failureReason" to failureReason,
            "merchantAppId" to merchantAppId
        ).sendEvent("B2B_PG_OPEN_APP_FOR_INTENT_FAILED")
    }

    override fun handleCollect() {
        mapOf("merchantAppId" to merchantAppId).sendEvent("B2B_PG_COLLECT_FLOW")
    }
}
