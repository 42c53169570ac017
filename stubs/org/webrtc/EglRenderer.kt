// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.graphics.Bitmap
import android.os.SystemClock

/**
 * Renders each frame it is given while initialised: tells its events of the first frame and of
 * size changes (buffer size and rotation) and hands a scaled bitmap of the frame to each frame
 * listener until it is removed.
 */
open class EglRenderer(protected val name: String) : VideoSink {
    interface FrameListener {
        fun onFrame(bitmap: Bitmap?)
    }

    private val frameListeners = LinkedHashMap<FrameListener, Float>()
    private var events: RendererCommon.RendererEvents? = null
    private var initialised = false
    private var firstFrameRendered = false
    private var lastWidth = 0
    private var lastHeight = 0
    private var lastRotation = 0
    private var minFrameIntervalMs = 0L
    private var lastRenderedAt = -1L

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        events = rendererEvents
        initialised = true
        firstFrameRendered = false
        lastWidth = 0; lastHeight = 0; lastRotation = 0
    }

    open fun release() {
        initialised = false
        events = null
        frameListeners.clear()
    }

    /** The next frame counts as a first frame again. */
    fun clearFrame() {
        firstFrameRendered = false
    }

    fun addFrameListener(listener: FrameListener, scale: Float) {
        frameListeners[listener] = scale
    }

    fun removeFrameListener(listener: FrameListener) {
        frameListeners.remove(listener)
    }

    /** Frames closer together than 1/fps seconds are dropped. */
    fun setFpsReduction(fps: Float) {
        minFrameIntervalMs = if (fps > 0f && fps.isFinite()) (1000f / fps).toLong() else 0L
    }

    protected open fun canRender() = initialised

    override fun onFrame(frame: VideoFrame) {
        if (!canRender()) return
        val now = SystemClock.uptimeMillis()
        if (minFrameIntervalMs > 0 && lastRenderedAt >= 0 && now - lastRenderedAt < minFrameIntervalMs) return
        lastRenderedAt = now
        if (!firstFrameRendered) {
            firstFrameRendered = true
            events?.onFirstFrameRendered()
        }
        if (frame.width != lastWidth || frame.height != lastHeight || frame.rotation != lastRotation) {
            lastWidth = frame.width; lastHeight = frame.height; lastRotation = frame.rotation
            events?.onFrameResolutionChanged(frame.width, frame.height, frame.rotation)
        }
        frameListeners.entries.toList().forEach { (listener, scale) -> listener.onFrame(frame.toBitmap(scale)) }
    }
}
