package example

import android.app.Activity
import android.content.*
import android.os.*
import android.widget.FrameLayout
import app.api.ConfigKeys
import com.valdano.intent.sdk.ui.belreBex.BelreBexActivity
import events.*
import java.io.File
import java.time.Duration
import kotlinx.coroutines.*
import live.hms.video.diagnostics.*
import live.hms.video.diagnostics.models.*
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSRoom
import live.hms.videoview.*
import model.IntentSdkConfig
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.*
import paystub.PayApiServer
import random.RandomSource
import sdk.request.*
import security.SecureScreen
import security.SecureScreenMessage
import webbridge.MerchantBridge

/** Plays the host's and the merchant app's part once for each piece of the SDK and prints what came back. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["live.hms.video.diagnostics.HMSDiagnostics"]) // its clock follows the looper's
class Example {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun run() {
        // 1. SDK start against the payment API stand-in, named by the app's meta-data.
        val server = PayApiServer().start()
        server.putConfig("M7", JSONObject("""{"eventBatching":{"timeoutMs":50,"delayMs":500,"batchSize":2}}"""))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString(ConfigKeys.MERCHANT_ID, "M7"); putInt(ConfigKeys.APP_ID, 42); putString(ConfigKeys.API_BASE_URL, server.baseUrl)
        }
        val sdk = ServiceLocator.init(app)
        runBlocking { ServiceLocator.startJob!!.join() }
        val config = sdk.get(IntentSdkConfig::class.java).store.getSharedPreferences()
        println("sdk start: config stored batchSize=${config.getInt("event_batching_batch_size_int", 0)}, " +
            "events uploaded=${server.batches.flatMap { b -> b.events.map { it.getString("eventName") } }}")
        mapOf("screen" to "checkout").sendEvent("EXAMPLE_OPENED")
        runBlocking { sdk.get(EventBatcher::class.java).runEventSync() }
        println("sdk event: batch uploaded=${server.batches.last().events}")
        server.close()

        // 2. The payment page response named on the command line; the UPI app it opens pays and answers.
        val upi = ComponentName("com.upi.app", "com.upi.app.Pay")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(upi)
            addIntentFilterForActivity(upi, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("upi") })
        }
        val page = File(System.getProperty("example.pageResponse")).readText()
        val pay = Robolectric.buildActivity(BelreBexActivity::class.java,
            Intent(app, BelreBexActivity::class.java).putExtra("B2B_PG_Response", page)).setup().get()
        idle()
        shadowOf(pay).nextStartedActivityForResult?.let {
            println("payment: opened ${it.intent.`package`} with ${it.intent.dataString}")
            pay.activityResultRegistry.dispatchResult(it.requestCode, Activity.RESULT_OK, Intent().putExtra("response", "txnId=T1&Status=SUCCESS"))
            idle()
        }
        println("payment: finished=${pay.isFinishing} resultCode=${shadowOf(pay).resultCode} extras=${shadowOf(pay).resultIntent?.extras}")

        // 3. A bridge request answered by the merchant's service, bound through the application.
        val merchant = object : Binder(), MerchantBridge {
            init { attachInterface(this, MerchantBridge.DESCRIPTOR) }
            override fun asBinder() = this
            override fun makeRequest(methodName: String, constraints: String, packageName: String): String {
                println("bridge: merchant got $methodName $constraints")
                return """{"userMappingId":"U-${JSONObject(constraints).getString("merchantId")}"}"""
            }
        }
        val service = ComponentName("com.merchant", "com.merchant.BridgeService")
        shadowOf(app).setComponentNameAndServiceForBindService(service, merchant)
        var answer: String? = null // answered off the main thread
        BridgeServiceConnection(sdk, UserMappingIdRequest(sdk)) { answer = it }.bindService(Intent().setComponent(service))
        repeat(1000) { if (answer == null) { idle(); Thread.sleep(5) } }
        println("bridge: answer=$answer")

        // 4. A connectivity check; the room engine stand-in is played as its server would.
        val delegate = SDKDelegate()
        val states = mutableListOf<ConnectivityState>()
        var result: ConnectivityCheckResult? = null
        DiagnosticTokenService.register("eu", "tok-eu")
        HMSDiagnostics(delegate, null).startConnectivityCheck("eu", object : ConnectivityCheckListener {
            override fun onConnectivityStateChanged(state: ConnectivityState) { states += state }
            override fun onCompleted(done: ConnectivityCheckResult) { result = done }
        })
        idle()
        delegate.updateListener!!.onJoin(HMSRoom())
        delegate.diagnosticListeners.last().apply {
            onWebSocketConnected("wss://localhost/ws"); onInitFetched(); onICEConnected(true); onICEConnected(false)
            onMediaCaptured(); onMediaPublished(); onNetworkQuality(4)
        }
        idle(20_000)
        println("diagnostics: states=$states")
        result?.run {
            println("diagnostics: result $connectivityState ${signallingReport.websocketUrl} ice=$isPublishICEConnected/" +
                "$isSubscribeICEConnected quality=${mediaServerReport.connectionQualityScore} errors=${errors.size}")
        }

        // 5. A remote track shown in the video view.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = HMSVideoView(screen).also { FrameLayout(screen).apply { screen.setContentView(this); addView(it, 640, 360) } }
        view.addVideoViewStateChangeListener(object : VideoViewStateChangeListener {
            override fun onFirstFrameRendered() = println("video: first frame rendered")
            override fun onResolutionChange(newWidth: Int, newHeight: Int) = println("video: resolution ${newWidth}x$newHeight")
        })
        val track = HMSRemoteVideoTrack("remote-1", 7L, listOf(HMSLayer.HIGH to 1280, HMSLayer.MEDIUM to 640, HMSLayer.LOW to 320)
            .map { HMSSimulcastLayerDefinition(it.first, HMSSimulcastLayerDefinition.Resolution(it.second, it.second * 9 / 16)) })
        view.addTrack(track); idle(100)
        track.pushFrame(VideoFrame(640, 360)); idle(100)
        println("video: layer ${track.layer}")

        // 6. Keep-screen-on; 7. a random int; 8. a coroutine on Dispatchers.Main resumed after a delay.
        val secure = SecureScreen().apply { setActivity(screen); applyMessage(SecureScreenMessage(true)) }
        println("secure screen: enabled=${secure.getSecureState().enabled}")
        println("random: ${RandomSource.Default().nextInt(100)} (bound 100)")
        MainScope().launch { delay(1000); println("main: resumed after 1 s, on main=${Looper.myLooper() == Looper.getMainLooper()}") }
        idle(); idle(1000)
    }
}
