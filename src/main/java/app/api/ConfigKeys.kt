package app.api

/** The SDK settings, read from the merchant app's manifest meta-data. */
object ConfigKeys {
    const val MERCHANT_ID = "com.valdano.android.sdk.MerchantId"
    const val APP_ID = "com.valdano.android.sdk.AppId"
    const val ENVIRONMENT = "com.valdano.android.sdk.Environment"
    /** When set, the base URL of every [ApiEnvironment]. */
    const val API_BASE_URL = "com.valdano.android.sdk.ApiBaseUrl"

    val keys = listOf(MERCHANT_ID, APP_ID, ENVIRONMENT, API_BASE_URL)
}
