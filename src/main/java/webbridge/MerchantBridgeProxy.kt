/*
 * Sends makeRequest across a binder. The three strings are written after the interface token in
 * the order the remote side reads them. The reply's exception status is checked before its string
 * result is read.
 */
package webbridge

import android.os.IBinder
import android.os.Parcel

/** Makes the [MerchantBridge] call over a remote binder. */
class MerchantBridgeProxy(private val remote: IBinder) : MerchantBridge {
    override fun asBinder(): IBinder = remote

    override fun makeRequest(methodName: String, constraints: String, packageName: String): String? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(MerchantBridge.DESCRIPTOR)
            data.writeString(methodName)
            data.writeString(constraints)
            data.writeString(packageName)
            remote.transact(MerchantBridge.TRANSACTION_MAKE_REQUEST, data, reply, 0)
            reply.readException()
            return reply.readString()
        } finally {
            reply.recycle()
            data.recycle()
        }
    }
}
