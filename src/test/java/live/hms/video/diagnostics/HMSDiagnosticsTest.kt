/*
 * Drives HMSDiagnostics against an SDKDelegate whose join, update, diagnostic and stats listeners
 * the tests call by hand, with Robolectric's main looper clock serving as time. The connectivity
 * tests fetch a region token from DiagnosticTokenService and join. They then feed transport
 * reports through the returned ITransportListener and read the states and results that the
 * ConnectivityCheckListener collects. The device tests check that the camera, microphone and
 * speaker checks report to their listeners and set the matching passed flags in
 * diag.result.deviceTestReport. Each test gets a fresh instance, so the recorded lists start
 * empty.
 */
package live.hms.video.diagnostics

import android.media.MediaRecorder
import android.os.Looper
import java.io.IOException
import java.time.Duration
import live.hms.video.diagnostics.models.*
import live.hms.video.diagnostics.models.ConnectivityState.*
import live.hms.video.error.HMSException
import live.hms.video.media.tracks.*
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSRoom
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import org.webrtc.*

// HMSDiagnostics is instrumented so its System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["live.hms.video.diagnostics.HMSDiagnostics"])
class HMSDiagnosticsTest {
    private val delegate = SDKDelegate()
    private val diag = HMSDiagnostics(delegate, null)
    // Holds every state the connectivity check reports, in order. done holds each completion
    // result, so its size counts completions.
    private val states = mutableListOf<ConnectivityState>()
    private val done = mutableListOf<ConnectivityCheckResult>()
    private val check = object : ConnectivityCheckListener {
        override fun onConnectivityStateChanged(state: ConnectivityState) { states += state }
        override fun onCompleted(result: ConnectivityCheckResult) { done += result }
    }
    // Audio check callbacks in arrival order: "ok" for success, the HMSException for a failure,
    // and an Int for each reported level.
    private val events = mutableListOf<Any>()
    private val audio = object : HMSAudioDeviceCheckListener {
        override fun onSuccess() { events += "ok" }
        override fun onError(error: HMSException) { events += error }
        override fun onAudioLevelChanged(decibel: Int) { events += decibel }
    }
    private val ctx = RuntimeEnvironment.getApplication()

    // Advances the main looper clock by ms and runs every task due by then. With 0 it runs only
    // what is already queued, which is how async steps such as the token fetch get to finish.
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // The region must be registered before startConnectivityCheck, since the token lookup throws
    // for an unregistered region (see the "nowhere" case). After the looper runs the fetch, the
    // join must carry that token. onJoin then marks the room joined, and the newest diagnostic
    // listener is the one the check registered for this run.
    private fun joined(region: String): ITransportListener {
        DiagnosticTokenService.register(region, "tok-$region")
        diag.startConnectivityCheck(region, check)
        idle()
        assertEquals("tok-$region", delegate.joinedConfig!!.authtoken)
        delegate.updateListener!!.onJoin(HMSRoom())
        return delegate.diagnosticListeners.last()
    }

    @Test
    fun connectivityCheckFollowsReportsAndCompletesAfter20s() {
        val t = joined("eu")
        assertEquals(listOf(STARTING), states)
        t.onWebSocketConnected("wss://localhost/ws")
        t.onInitFetched()
        t.onICEConnected(true)
        // One ICE report is not enough: ICE_ESTABLISHED is expected only after both the publish
        // (true) and subscribe (false) connections report.
        assertEquals(INIT_FETCHED, states.last())
        t.onICEConnected(false)
        // a is gathered on the publish side and b on the subscribe side. The pair change is
        // reported only for subscribe, so the publish pair keeps a null local candidate.
        val a = IceCandidate("0", 0, "a"); val b = IceCandidate("0", 0, "b")
        t.onIceCandidate(a, true); t.onIceCandidate(b, false)
        t.onSelectedCandidatePairChanged(CandidatePairChangeEvent(a, b), false)
        t.onMediaCaptured(); t.onMediaPublished()
        val stats = ConnectivityStats(100, 200, 1)
        delegate.statsObservers.single().onStats(stats)
        t.onNetworkQuality(4)
        idle(3000)
        // The -1 leaves no entry of its own in networkQualityValues; only 4s and 1s appear below.
        t.onNetworkQuality(-1)
        t.onNetworkQuality(1)
        // 3000 + 16999 ms is one millisecond short of 20 s after the join, so there is no result
        // yet; the next millisecond completes the check.
        idle(16_999)
        assertTrue(done.isEmpty())
        idle(1)
        assertEquals(listOf(STARTING, SIGNAL_CONNECTED, INIT_FETCHED, ICE_ESTABLISHED, MEDIA_CAPTURED, MEDIA_PUBLISHED, COMPLETED), states)
        val r = done.single()
        // A null joinedConfig after completion shows that the check left the room.
        assertNull(delegate.joinedConfig)
        assertEquals(COMPLETED, r.connectivityState)
        assertTrue(r.signallingReport.connected && r.signallingReport.initConnected)
        assertEquals("wss://localhost/ws", r.signallingReport.websocketUrl)
        val m = r.mediaServerReport
        assertTrue(r.isPublishICEConnected && r.isSubscribeICEConnected && m.publishICEConnected && m.subcribeICEConnected)
        assertEquals(listOf(a), m.publishIceCandidatesGathered); assertEquals(listOf(b), m.subscribeIceCandidatesGathered)
        assertSame(b, m.subscribeICECandidatePairSelected.remote); assertNull(m.publishICECandidatePairSelected.local)
        assertSame(stats, m.stats)
        // 4 at 0..3 s, then 1 at 3..20 s: one value per whole second held.
        assertEquals(List(4) { 4f } + List(18) { 1f }, r.networkQualityValues)
        // The score is the mean of the 22 samples: (4 × 4 + 18 × 1) / 22 = 34 / 22 ≈ 1.545.
        assertEquals(34f / 22, m.connectionQualityScore, 1e-5f)
    }

    @Test
    fun errorsStopAndTokenFailuresComplete() {
        joined("us")
        // The second HMSException argument marks the error terminal. Only the terminal one ends
        // the check, and the result carries both errors in order.
        val soft = HMSException("soft", false); val fatal = HMSException("fatal", true)
        delegate.updateListener!!.onError(soft)
        assertTrue(done.isEmpty())
        delegate.updateListener!!.onError(fatal)
        assertEquals(listOf(soft, fatal), done.single().errors)
        idle(30_000) // the 20 s leave was cancelled
        assertEquals(1, done.size)

        // No token was registered for this region, so the fetch fails and the check completes at
        // once with that single error.
        diag.startConnectivityCheck("nowhere", check)
        idle()
        assertEquals(2, done.size)
        assertEquals(1, done[1].errors.size)
        assertEquals(COMPLETED, done[1].connectivityState)

        joined("ap")
        // Stopping by hand completes the check and leaves the room without waiting the 20 s.
        diag.stopConnectivityCheck()
        idle()
        assertEquals(3, done.size)
        assertNull(delegate.joinedConfig)
    }

    @Test
    fun cameraCheckHandsOverTheStartedTrackOrTheError() {
        val got = mutableListOf<Any>()
        val l = object : HMSCameraCheckListener {
            override fun onVideoTrack(localTrack: HMSVideoTrack) { got += localTrack }
            override fun onError(error: HMSException) { got += error }
        }
        // The delegate has no local video track yet, so the check reports an error and leaves the
        // camera report not passed.
        diag.startCameraCheck(listener = l)
        idle()
        assertTrue(got.single() is HMSException && !diag.result.deviceTestReport.videoInputReport.passed)
        got.clear()
        // Once the delegate has a track, the check starts its capturer, hands the track to the
        // listener and passes. stopCameraCheck stops the capturer again.
        val track = HMSLocalVideoTrack("cam").also { delegate.localVideoTrack = it }
        diag.startCameraCheck(listener = l)
        idle()
        assertEquals(listOf(track), got)
        assertTrue(track.capturer.isCapturing && diag.result.deviceTestReport.videoInputReport.passed)
        diag.stopCameraCheck()
        assertFalse(track.capturer.isCapturing)
    }

    @Test
    fun micCheckReportsLevelsUntilStopped() {
        diag.startMicCheck(ctx, audio)
        // Within 35 ms the listener gets success first and then three level reports of 0. After
        // stopMicCheck, 100 more ms add nothing.
        idle(35)
        assertEquals(listOf("ok", 0, 0, 0), events)
        assertTrue(diag.result.deviceTestReport.audioInputReport.passed)
        diag.stopMicCheck()
        idle(100)
        assertEquals(4, events.size)
    }

    // Shadow for MediaRecorder where prepare fails as if the mic were busy, and stop fails too.
    @Implements(MediaRecorder::class)
    class BusyMic : ShadowMediaRecorder() {
        @Implementation override fun prepare() = throw IOException("in use")
        @Implementation override fun stop() = throw IllegalStateException("not started")
    }

    @Test
    @Config(shadows = [BusyMic::class])
    fun micCheckFailureIsCantAccessCaptureDevice() {
        // The failure arrives synchronously, without idling, as a non-terminal error whose message
        // names the microphone and ends with the IOException message. stopMicCheck afterwards must
        // not throw, even though stop does.
        diag.startMicCheck(ctx, audio)
        val e = events.single() as HMSException
        assertTrue(e.message.contains("microphone") && e.message.endsWith("in use") && !e.isTerminal)
        assertFalse(diag.result.deviceTestReport.audioInputReport.passed)
        diag.stopMicCheck()
    }

    @Test
    fun speakerCheckPlaysTheRecordingElseTheSample() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Records each MediaPlayer shadow in creation order, so players[n] belongs to the n-th
        // speaker check start.
        ShadowMediaPlayer.setCreateListener { _, s -> players += s; s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        val sample = DataSource.toDataSource("https://media.example/test-audio.wav")
        val rec = DataSource.toDataSource(java.io.File(ctx.cacheDir, "MediaUtil#micAvailTestFile").absolutePath)
        // Both sources get a 5000 ms duration and a 10 ms preparation delay, which is why the test
        // idles 10 ms before checking for STARTED.
        for (d in listOf(sample, rec)) ShadowMediaPlayer.addMediaInfo(d, ShadowMediaPlayer.MediaInfo(5000, 10))
        // No recording exists yet, so the sample is played.
        diag.startSpeakerCheck()
        idle(10)
        assertEquals(sample, players[0].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[0].state)
        assertTrue(diag.result.deviceTestReport.audioOutputReport.passed)
        diag.stopSpeakerCheck()
        assertEquals(ShadowMediaPlayer.State.END, players[0].state)

        // A mic check start and stop leaves the recording file in the cache directory, so the next
        // speaker check plays that file instead.
        diag.startMicCheck(ctx, audio); diag.stopMicCheck()
        diag.startSpeakerCheck()
        idle(10)
        assertEquals(rec, players[1].dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[1].state)
        // Each start builds a new player and each stop ends it. So players[2] is ended by the
        // following stop, and only players[3] is left playing.
        diag.stopSpeakerCheck(); diag.startSpeakerCheck(); diag.stopSpeakerCheck(); diag.startSpeakerCheck()
        idle(10)
        assertEquals(ShadowMediaPlayer.State.END, players[2].state)
        assertEquals(ShadowMediaPlayer.State.STARTED, players[3].state)
    }
}
