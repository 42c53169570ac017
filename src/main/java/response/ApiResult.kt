package response

/** What the payment page acts on: a parsed page response, or the result to hand back. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
}
