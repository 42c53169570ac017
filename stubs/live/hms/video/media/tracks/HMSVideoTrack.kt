// Stand-in for the video engine's video track: a plain replacement that lets the project's code run. It is not the engine.
package live.hms.video.media.tracks

import org.webrtc.VideoFrame
import org.webrtc.VideoSink

/** Hands each frame pushed in by whoever plays the engine to every sink added. */
open class HMSVideoTrack(trackId: String) : HMSTrack(trackId) {
    private val sinks = mutableListOf<VideoSink>()

    fun addSink(sink: VideoSink) {
        if (sink !in sinks) sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }

    open fun pushFrame(frame: VideoFrame) {
        sinks.toList().forEach { it.onFrame(frame) }
    }
}
