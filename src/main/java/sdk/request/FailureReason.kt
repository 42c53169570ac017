package sdk.request

/**
 * Why a bridge request answered failure; its name is what the failure JSON carries.
 */
enum class FailureReason(val code: Int) {
    UNKNOWN(0),
    SERVICE_DISCONNECTED(1);

    companion object {
        fun fromCode(code: Int): FailureReason = values().firstOrNull { it.code == code } ?: UNKNOWN
    }
}
