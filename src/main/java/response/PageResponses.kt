package response

/** The page response names a UPI app to open with an intent URI. */
data class IntentResponse(val intentUri: String, val packageName: String?) : ApiResponse()

/** The page response names a pay page to show in a web view. */
data class WebViewResponse(val url: String?, val payPageContext: String?) : ApiResponse()

/** The page response is an error from the API. */
data class ErrorResponse(val message: String?) : ApiResponse()

/** The page response could not be read. */
data class ParseError(val message: String?) : ApiResponse()

/** The payment goes on as a collect request; nothing to open here. */
class CollectResponse : ApiResponse() {
    override fun toString() = "CollectResponse"
}
