// Stand-in for the video engine's local (camera) video track: a plain replacement that lets the project's code run. It is not the engine.
package live.hms.video.media.tracks

import live.hms.video.sdk.HmsVideoFrameListener
import org.webrtc.VideoFrame

/**
 * Frames pass only while the capturer runs. A capture request is served by the next frame, at the
 * full size it was captured (the publish resolution), whatever size it is shown at.
 */
class HMSLocalVideoTrack(trackId: String) : HMSVideoTrack(trackId) {
    class Capturer {
        var isCapturing = false
            private set

        fun start() {
            isCapturing = true
        }

        internal fun stop() {
            isCapturing = false
        }
    }

    val capturer = Capturer()
    private val captureRequests = mutableListOf<HmsVideoFrameListener>()

    fun stopCapturing() {
        capturer.stop()
    }

    fun captureImageAtMaxPublishResolution(listener: HmsVideoFrameListener) {
        captureRequests.add(listener)
    }

    override fun pushFrame(frame: VideoFrame) {
        if (!capturer.isCapturing) return
        val requests = captureRequests.toList()
        captureRequests.clear()
        requests.forEach { it.onFrameCaptured(frame.toBitmap(1f)) }
        super.pushFrame(frame)
    }
}
