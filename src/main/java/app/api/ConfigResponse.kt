package app.api

/** An HTTP answer: [message] is its body (or the failure's text), [responseCode] its status, -1 without one. */
class ConfigResponse(val isSuccessful: Boolean, val message: String?, val responseCode: Int)
