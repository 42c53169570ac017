/*
 * Runs pre-call diagnostics and collects every outcome in one ConnectivityCheckResult. The
 * connectivity test fetches a token, joins a test room and receives signalling, ICE and quality
 * events through transportListener. Each event updates the result and forwards the new state to
 * the ConnectivityCheckListener. Camera, microphone and speaker checks write pass/fail flags into
 * the same result. The timed leave, a terminal room error and a token failure all finish through
 * handleTestCompletion. It reports the result first and then resets state, so
 * startConnectivityCheck must run again before the next test.
 */
package live.hms.video.diagnostics

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch
import live.hms.video.diagnostics.models.ConnectivityCheckResult
import live.hms.video.diagnostics.models.ConnectivityState
import live.hms.video.error.ErrorFactory
import live.hms.video.error.HMSException
import live.hms.video.media.settings.HMSVideoTrackSettings
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.SDKDelegate
import live.hms.video.sdk.models.HMSConfig
import live.hms.video.utils.HMSCoroutineScope
import live.hms.video.utils.HMSLogger
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate

class HMSDiagnostics constructor(
    internal val delegate: SDKDelegate,
    region: String?,
) {

    /**
     * Set by startConnectivityCheck and nulled on teardown. Because calls use ?., events that
     * arrive after completion go unreported.
     */
    private var connectivityCheckListener: ConnectivityCheckListener? = null
    var videoTrack: HMSLocalVideoTrack? = null
    /**
     * Replaced with a new object at start and on teardown rather than cleared in place. The
     * instance already handed to onCompleted therefore keeps its values.
     */
    internal var result: ConnectivityCheckResult = ConnectivityCheckResult()
    /**
     * Time up to which quality samples have been accounted for. It stays 0 until the first sample
     * arrives.
     */
    private var lastNetworkQualityUpdatedAt: Long = 0L

    init {
        delegate.startAudioManager()
    }

    private val transportListener = object:ITransportListener{
        override fun onCompleted() {}

        // ICE_ESTABLISHED is reported only once both directions are connected. Whichever of
        // publish or subscribe connects second triggers it, and the first only sets its own flag.
        override fun onICEConnected(isPublish: Boolean) {
            HMSLogger.d(TAG, "onICEConnected , isPublish :: $isPublish")
            if(isPublish){
                result.mediaServerReport.publishICEConnected = true
                result.isPublishICEConnected = true
                if(!result.isSubscribeICEConnected) return
                else{
                    result.connectivityState = ConnectivityState.ICE_ESTABLISHED
                    connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.ICE_ESTABLISHED)
                }
            }else{
                result.mediaServerReport.subcribeICEConnected = true
                result.isSubscribeICEConnected = true
                if(!result.isPublishICEConnected) return
                else{
                    result.connectivityState = ConnectivityState.ICE_ESTABLISHED
                    connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.ICE_ESTABLISHED)
                }
            }
        }

        // Candidates are appended per direction in arrival order.
        override fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean) {
            if(isPublish)
                (result.mediaServerReport.publishIceCandidatesGathered as ArrayList<IceCandidate>).add(candidate)
            else
                (result.mediaServerReport.subscribeIceCandidatesGathered as ArrayList<IceCandidate>).add(candidate)
        }

        override fun onInitFetched() {
            HMSLogger.d(TAG,"onInitFetched")
            result.signallingReport.initConnected = true
            result.connectivityState = ConnectivityState.INIT_FETCHED
            connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.INIT_FETCHED)
        }

        override fun onMediaCaptured() {
            result.connectivityState = ConnectivityState.MEDIA_CAPTURED
            connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.MEDIA_CAPTURED)
        }

        override fun onMediaPublished() {
            result.connectivityState = ConnectivityState.MEDIA_PUBLISHED
            connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.MEDIA_PUBLISHED)
        }

        override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?, isPublish: Boolean) {
            if(isPublish){
                result.mediaServerReport.publishICECandidatePairSelected.local = event?.local
                result.mediaServerReport.publishICECandidatePairSelected.remote = event?.remote
            }else{
                result.mediaServerReport.subscribeICECandidatePairSelected.local = event?.local
                result.mediaServerReport.subscribeICECandidatePairSelected.remote = event?.remote
            }
        }

        override fun onError(error: HMSException) {}

        // Negative values are ignored. The first sample only stamps the time. Each later sample
        // first adds one copy of the previous value per whole elapsed second, which weights the
        // average by time. Example: with [4], a 2 arrives 2.5 s later, 2500/1000 gives two copies,
        // and the list becomes [4,4,4,2].
        override fun onNetworkQuality(quality: Int) {
            if(quality < 0){
                return
            }
            if(result.networkQualityValues.size == 0){
                result.networkQualityValues.add(quality.toFloat())
                lastNetworkQualityUpdatedAt = System.currentTimeMillis()
            }else{
                addPendingCQSTillNow()
                result.networkQualityValues.add(quality.toFloat())
            }
            updateAverageCQSInResult()
        }

        override fun onWebSocketConnected(websocketUrl: String) {
            HMSLogger.d(TAG,"onWebSocketConnected")
            connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.SIGNAL_CONNECTED)
            result.connectivityState = ConnectivityState.SIGNAL_CONNECTED
            result.signallingReport.connected = true
            result.signallingReport.websocketUrl = websocketUrl
        }
    }

    private var recorder: MediaRecorder? = null
    /**
     * Shared by the mic polling and the 20-second leave. removeCallbacksAndMessages(null), called
     * in teardown and in stopMicCheck, drops all pending tasks from both.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    private var runnable: Runnable? = null
    private var mp: MediaPlayer? = null
    private var recordingPath: String? = null

    companion object{
        private const val TAG = "HMSDiagnostic"
    }

    /**
     * Integer division drops the leftover fraction of a second, because the stamp then resets to
     * now. 1.9 s adds one copy; 0.9 s adds none but still moves the stamp.
     */
    internal fun addPendingCQSTillNow() {
        if (result.networkQualityValues.size > 0) {
            var numSecondsPending = (System.currentTimeMillis() - lastNetworkQualityUpdatedAt) / 1000
            while (numSecondsPending > 0) {
                result.networkQualityValues.add(result.networkQualityValues.last())
                numSecondsPending--
            }
            lastNetworkQualityUpdatedAt = System.currentTimeMillis()
        }
    }

    /**
     * The order matters. The state and the result are reported before teardown swaps out the
     * result and drops the listener.
     */
    internal fun handleTestCompletion(){
        result.connectivityState = ConnectivityState.COMPLETED
        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.COMPLETED)
        connectivityCheckListener?.onCompleted(result)
        tearDownDiagnostic()
    }

    private fun joinConnectivityTestRoom(token:String){
        // Registered before the join starts, so that transport events raised during the join, such
        // as the websocket connect, reach the result.
        delegate.addDiagnosticListener(transportListener)
        val hmsConfig = HMSConfig(
            userName = "diagnostic-test",
            authtoken = token
        )
        HMSCoroutineScope.launch {
            delegate.join(hmsConfig, ConnectivityTestRoomListener(this@HMSDiagnostics))
        }
    }

    /**
     * Backfilling up to the leave and averaging happen before completion, so the reported score
     * covers the whole session.
     */
    internal fun leaveConnectivityTestRoom(){
        HMSCoroutineScope.launch {
            delegate.leave()
            HMSLogger.d(TAG,"Left diagnostic room")
            addPendingCQSTillNow()
            updateAverageCQSInResult()
            handleTestCompletion()
        }
    }

    private fun setConnectivityCheckValues() {
        // A fresh result means values from an earlier run never leak into this one.
        result = ConnectivityCheckResult()
        result.connectivityState = ConnectivityState.STARTING
        connectivityCheckListener?.onConnectivityStateChanged(ConnectivityState.STARTING)

        result.testTimestamp = System.currentTimeMillis();
    }

    private fun tearDownDiagnostic() {
        handler.removeCallbacksAndMessages(null)
        connectivityCheckListener = null
        result = ConnectivityCheckResult()
        lastNetworkQualityUpdatedAt = 0L
    }

    internal fun updateAverageCQSInResult() {
        // An empty list leaves the previous score as it is. For [4,4,4,2] the mean is 14/4 = 3.5.
        if (!result.networkQualityValues.isEmpty()) {
            // Arithmetic mean.
            result.mediaServerReport.connectionQualityScore = result.networkQualityValues.average().toFloat()
        }
    }

    /**
     * Fetches the local camera track, starts its capturer and hands the track to the listener
     * before marking the input as passed. An HMSException instead reaches listener.onError and
     * marks it failed.
     */
    fun startCameraCheck(cameraFacing: HMSVideoTrackSettings.CameraFacing = HMSVideoTrackSettings.CameraFacing.FRONT, listener: HMSCameraCheckListener) {
        HMSCoroutineScope.launch {
            try{
                videoTrack = delegate.getLocalVideoTrack() as HMSLocalVideoTrack //this will get the camera video track
                (videoTrack as HMSLocalVideoTrack).capturer.start()
                listener.onVideoTrack(videoTrack as HMSVideoTrack)
                result.deviceTestReport.videoInputReport.passed = true
            }
            catch (e: HMSException){
                listener.onError(e)
                result.deviceTestReport.videoInputReport.passed = false
            }
        }
    }

    /**
     * The region given here, not the constructor's, is passed to the token service. A failed token
     * call and a response without a token both end up in the same catch, which records the error
     * and completes the test at once.
     */
    fun startConnectivityCheck(region: String?,listener: ConnectivityCheckListener) {
        HMSLogger.d(TAG,"startConnectivityCheck called")
        connectivityCheckListener = listener
        setConnectivityCheckValues()
        HMSCoroutineScope.launch {
            try{
                val response = DiagnosticTokenService.getDiagnosticRoomToken(region,null)
                // A response without a token fails like a failed token call.
                response.token?.let {
                    joinConnectivityTestRoom(it)
                } ?: throw HMSException("No token in diagnostic room response", false)
            }
            catch(e:HMSException){
                HMSLogger.e(TAG,"Error in getting token from Diagnostic API :: ${e.message}")
                (result.errors as ArrayList<HMSException>).add(e)
                handleTestCompletion()
            }
        }
    }

    fun startMicCheck(context: Context, listener: HMSAudioDeviceCheckListener) {
        // Stops any earlier polling and releases any earlier recorder, so that repeated calls do
        // not stack.
        runnable?.let { handler.removeCallbacks(it) }
        recorder?.release()
        recorder = MediaRecorder()

        // Polls the recorder's max amplitude every 10 ms by reposting itself. An
        // IllegalStateException skips the repost, so polling stops silently.
        runnable = Runnable {
            try {
                listener.onAudioLevelChanged(recorder?.maxAmplitude ?: 0)
                runnable?.let { handler.postDelayed(it, 10) }
            }catch (e:IllegalStateException){}
        }

        try {
            recorder?.setAudioSource(MediaRecorder.AudioSource.MIC)
            runnable?.let { handler.postDelayed(it, 10) }

            recorder?.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder?.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
            // The recording path is kept so that startSpeakerCheck can play back what the mic
            // captured.
            val audioFile = File(context.cacheDir, "MediaUtil#micAvailTestFile")
            recordingPath = audioFile.absolutePath
            recorder?.setOutputFile(recordingPath)

            recorder?.prepare()

            recorder?.start()
            listener.onSuccess()
            result.deviceTestReport.audioInputReport.passed = true
        }catch (e:Exception){
            // A fallback text covers exceptions with a null or empty message.
            val msg:String = if(e.message.isNullOrEmpty())
                "Exception in starting mic"
            else
                e.message!!
            // Polling is cancelled and the recorder released before the error is reported, so no
            // further level callbacks follow the error.
            runnable?.let { handler.removeCallbacks(it) }
            recorder?.release()
            recorder = null

            listener.onError(
                ErrorFactory.TracksErrors.CantAccessCaptureDevice(
                    ErrorFactory.Action.TRACK,
                    "microphone",
                    msg,
                    false
                )
            )
            result.deviceTestReport.audioInputReport.passed = false
        }
    }

    private var isPreparing = false
    fun startSpeakerCheck() {
        // Guards against overlapping runs. isPreparing is cleared in the prepared callback and on stop.
        if (mp?.isPlaying == true || isPreparing) return
        try {
            mp?.release()
            mp = MediaPlayer()
            isPreparing = true

            val uri = "https://media.example/test-audio.wav"
            // Plays the mic recording when one exists; otherwise it plays the fixed audio URI.
            if (recordingPath.isNullOrEmpty()) {
                mp?.setDataSource(uri)
            } else {
                mp?.setDataSource(recordingPath)
            }
            mp?.setOnPreparedListener { player ->
                player.start()
                isPreparing = false
            }
            mp?.prepareAsync()
            // Marked as passed as soon as asynchronous preparation is queued, before playback
            // actually starts.
            result.deviceTestReport.audioOutputReport.passed = true
        } catch (e: IOException) {
            HMSLogger.e(TAG," error while playing :${e.message}")
            result.deviceTestReport.audioOutputReport.passed = false
        }
    }

    fun stopCameraCheck() {
        videoTrack?.stopCapturing()
    }

    fun stopConnectivityCheck() {
        HMSLogger.d(TAG,"stopConnectivityCheck called")
        leaveConnectivityTestRoom()
    }

    /**
     * Clears every pending handler task, including the scheduled leave of a running connectivity
     * test.
     */
    fun stopMicCheck() {
        handler.removeCallbacksAndMessages(null)
        recorder?.stop()
        recorder?.release()
        recorder = null
    }

    fun stopSpeakerCheck() {
        try{
            // stop() throws IllegalStateException for a player that never started. The finally
            // block still releases it and clears the prepare flag.
            mp?.stop()
        }
        catch(e: IllegalStateException){

        }
        finally {
            mp?.release()
            mp = null
            isPreparing = false
        }
}
}
