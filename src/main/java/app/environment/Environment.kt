package app.environment

/** The merchant's environment, from the setting com.valdano.android.sdk.Environment. */
enum class Environment { SANDBOX, STAGE, STAGE_SIMULATOR, PRODUCTION }
