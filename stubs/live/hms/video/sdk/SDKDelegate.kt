// Stand-in for the video room engine: a plain replacement that lets the project's code run. It is not
// the real engine. It keeps what it is given, so whoever plays the server (a test, the example) drives
// the listeners and observers, and sets the camera track it hands out.
package live.hms.video.sdk

import live.hms.video.diagnostics.ConnectivityStatsObserver
import live.hms.video.diagnostics.ITransportListener
import live.hms.video.error.ErrorFactory
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.models.HMSConfig

class SDKDelegate {
    var audioManagerStarted = false
        private set
    val diagnosticListeners = mutableListOf<ITransportListener>()
    val statsObservers = mutableListOf<ConnectivityStatsObserver>()
    var joinedConfig: HMSConfig? = null
        private set
    var updateListener: HMSUpdateListener? = null
        private set
    /** The camera's track; null when no camera can be opened. */
    var localVideoTrack: HMSLocalVideoTrack? = null

    fun startAudioManager() {
        audioManagerStarted = true
    }

    fun addDiagnosticListener(listener: ITransportListener) {
        diagnosticListeners += listener
    }

    suspend fun join(config: HMSConfig, listener: HMSUpdateListener) {
        joinedConfig = config
        updateListener = listener
    }

    suspend fun leave() {
        joinedConfig = null
        updateListener = null
        diagnosticListeners.clear()
        statsObservers.clear()
    }

    fun getLocalVideoTrack(): HMSVideoTrack = localVideoTrack
        ?: throw ErrorFactory.TracksErrors.CantAccessCaptureDevice(ErrorFactory.Action.TRACK, "camera", "no camera available", false)

    fun addStatsObserver(observer: ConnectivityStatsObserver) {
        statsObservers += observer
    }
}
