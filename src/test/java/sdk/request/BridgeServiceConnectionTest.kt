/*
 * Drives BridgeServiceConnection through Robolectric's bindService, with a Binder registered for
 * the bridge component. The binder is either a local MerchantBridge object or a remote-style
 * binder reached only through transactions. The bridge call runs off the main thread (the gated
 * bridge would otherwise block the test), so tests poll with waitFor while idling the main looper.
 * Checks cover the method name, constraints JSON and caller package sent, the answer given to the
 * callback, the result stored as metadata and logged as an event, and the single failure answer
 * when the service goes away mid-call.
 */
package sdk.request

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import events.ObjectFactory
import events.ServiceLocator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.PreferenceStore
import webbridge.MerchantBridge
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class BridgeServiceConnectionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cn = ComponentName("com.merchant", "com.merchant.BridgeService")
    /**
     * Records every bridge call as method name, constraints JSON and calling package. It is never
     * cleared within a test, so counts grow across connections.
     */
    private val calls = mutableListOf<List<String>>()
    private val answers = mutableListOf<String?>()
    private lateinit var of: ObjectFactory

    /**
     * In-process bridge: attaching the interface lets the connection use the object directly. The
     * optional gate holds the call until released, which is how the disconnect test catches a
     * request in flight.
     */
    inner class LocalBridge(private val gate: CountDownLatch? = null) : Binder(), MerchantBridge {
        init { attachInterface(this, MerchantBridge.DESCRIPTOR) }
        override fun asBinder(): IBinder = this
        override fun makeRequest(methodName: String, constraints: String, packageName: String): String? {
            calls += listOf(methodName, constraints, packageName)
            gate?.await()
            return """{"id":"U1"}"""
        }
    }

    /** Another process's bridge: no local interface, only transacts. */
    inner class RemoteBridge : Binder() {
        override fun queryLocalInterface(descriptor: String): android.os.IInterface? = null
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != MerchantBridge.TRANSACTION_MAKE_REQUEST) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(MerchantBridge.DESCRIPTOR)
            calls += listOf(data.readString()!!, data.readString()!!, data.readString()!!)
            reply!!.writeNoException()
            reply.writeString("""{"paid":true}""")
            return true
        }
    }

    @Before
    fun setUp() {
        // The metadata and the package version feed the constraints sent with each request.
        of = ObjectFactory(app)
        ServiceLocator.factory = of
        ObjectFactory.putMetaData("com.valdano.android.sdk.AppId", "A9")
        ObjectFactory.putMetaData("flowId", "F1")
        ObjectFactory.putMetaData("com.valdano.android.sdk.MerchantId", "M1")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "3.4"
    }

    private fun connect(request: BridgeRequest, binder: IBinder?) =
        BridgeServiceConnection(of, request) { answers += it }.also {
            shadowOf(app).setComponentNameAndServiceForBindService(cn, binder)
            assertTrue(it.bindService(Intent().setComponent(cn)))
            shadowOf(Looper.getMainLooper()).idle()
        }

    /**
     * Polls for up to 5 s, idling the main looper between checks so that answers posted there get
     * delivered. Fails with "timed out".
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Stored events are one string in shared preferences. The entries are split on a separator,
     * empty pieces are dropped, and each entry is parsed as JSON.
     */
    private fun events() = of.get(PreferenceStore::class.java).getSharedPreferences()
        .getString("1bca992e", "")!!.split("@%#").filter { it.isNotEmpty() }.map(::JSONObject)

    @Test
    fun userMappingIdGoesToLocalBridgeAndOneClickThroughTheProxy() {
        val conn = connect(UserMappingIdRequest(of), LocalBridge())
        waitFor { answers.isNotEmpty() }
        val json = JSONObject(calls[0][1])
        assertEquals(listOf("getUserMappingId", app.packageName), listOf(calls[0][0], calls[0][2]))
        assertEquals(listOf("A9", "F1", "5.0.1", "3.4", "M1"),
            listOf("merchantAppId", "sdkFlowId", "sdkVersion", "merchantAppVersion", "merchantId").map(json::getString))
        // Exactly these five fields and no others.
        assertEquals(5, json.length())
        assertEquals("""{"id":"U1"}""", ObjectFactory.getMetaData("getUserMappingId"))
        val event = events().single()
        assertEquals("APP_RESULT", event.getString("eventName"))
        assertEquals("""{"id":"U1"}""", event.getJSONObject("eventData").getString("result"))
        // A disconnect after the answer adds no second answer.
        conn.onServiceDisconnected(cn)
        assertEquals(1, answers.size)

        // This request goes through the proxy path. The one-click constraints hold the sub-entity
        // and token id among seven fields.
        connect(OneClickPaymentRequest(of, "S2", 77L), RemoteBridge())
        waitFor { answers.size == 2 }
        val oneClick = JSONObject(calls[1][1])
        assertEquals("oneClickPayment", calls[1][0])
        assertEquals(listOf("S2", 77, 7), listOf(oneClick.get("subEntityId"), oneClick.get("tokenId"), oneClick.length()))
        assertEquals("""{"paid":true}""", answers[1])
        assertEquals("""{"paid":true}""", ObjectFactory.getMetaData("oneClickPayment"))
    }

    @Test
    fun establishBridgeSendsNothingAndNoBinderAnswersNull() {
        // A request named establishBridge makes no bridge call and gives no answer, even after 100
        // ms.
        connect(object : BridgeRequest("establishBridge") {
            override fun constraints() = emptyList<Constraint>()
        }, LocalBridge())
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, calls.size + answers.size)
        // When the service binds with a null binder, the request answers null.
        connect(UserMappingIdRequest(of), null)
        waitFor { answers.isNotEmpty() }
        assertEquals(listOf(null), answers)
    }

    @Test
    fun disconnectOrDeathWhileRunningAnswersFailureOnce() {
        val failure = """{"result":false,"failureReason":"SERVICE_DISCONNECTED"}"""
        for (died in listOf(false, true)) {
            answers.clear()
            val gate = CountDownLatch(1)
            val conn = connect(UserMappingIdRequest(of), LocalBridge(gate))
            // Calls are not cleared between rounds, so the second round waits for the second call.
            waitFor { calls.size == (if (died) 2 else 1) }
            // The request is blocked in makeRequest when the connection ends. The failure answer
            // comes right away, and the connection unbinds itself.
            if (died) conn.onBindingDied(cn) else conn.onServiceDisconnected(cn)
            assertEquals(listOf(failure), answers)
            assertTrue(shadowOf(app).unboundServiceConnections.contains(conn))
            // Releasing the gate lets the bridge return late; the count staying at 1 shows that
            // the late result is dropped.
            gate.countDown()
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(1, answers.size)
        }
    }
}
