package app.api

import events.ObjectFactory

/** The payment API hosts; the setting [ConfigKeys.API_BASE_URL] points them all at one base URL. */
enum class ApiEnvironment(private val defaultBaseUrl: String) {
    SIMULATOR_UAT("https://simulator-uat.api.pay.example"),
    API_STAGE("https://stage.api.pay.example"),
    SIMULATOR_STAGE("https://simulator-stage.api.pay.example"),
    API_PRODUCTION("https://api.pay.example");

    val baseUrl: String
        get() = ObjectFactory.getMetaData(ConfigKeys.API_BASE_URL)?.toString()?.takeIf { it.isNotBlank() }
            ?.trimEnd('/') ?: defaultBaseUrl
}
