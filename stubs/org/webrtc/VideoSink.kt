// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

/** Takes the frames of a video track. */
interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
