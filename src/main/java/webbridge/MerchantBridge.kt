package webbridge

import android.os.IBinder
import android.os.IInterface

/**
 * The merchant app's bridge service. A local implementation is a Binder that calls
 * attachInterface(this, DESCRIPTOR); a remote one answers [TRANSACTION_MAKE_REQUEST].
 */
interface MerchantBridge : IInterface {
    fun makeRequest(methodName: String, constraints: String, packageName: String): String?

    companion object {
        const val DESCRIPTOR = "com.valdano.app.external.sdksupport.MerchantBridge"
        const val TRANSACTION_MAKE_REQUEST = IBinder.FIRST_CALL_TRANSACTION
    }
}
