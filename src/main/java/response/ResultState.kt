package response

import android.os.Bundle

/** The payment page's final result for the merchant app. */
class ResultState(
    val txnResult: String?,
    val isCancelled: Boolean?,
    val extras: Bundle?
) : ApiResult<Nothing>()
