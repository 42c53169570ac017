// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.content.Context
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.SurfaceView

/** A SurfaceView that renders the frames it is given through an EglRenderer. */
open class SurfaceViewRenderer : SurfaceView, VideoSink {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private val eglRenderer = EglRenderer("SurfaceViewRenderer")
    var scaling = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
        private set
    /** The zoom and pan applied when drawing frames. */
    val drawMatrix = Matrix()

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) = eglRenderer.init(sharedContext, rendererEvents)

    fun release() = eglRenderer.release()

    fun clearFrame() = eglRenderer.clearFrame()

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) = eglRenderer.addFrameListener(listener, scale)

    fun removeFrameListener(listener: EglRenderer.FrameListener) = eglRenderer.removeFrameListener(listener)

    fun setFpsReduction(fps: Float) = eglRenderer.setFpsReduction(fps)

    /** Takes effect at the next layout. */
    open fun setScalingType(scalingType: RendererCommon.ScalingType) {
        scaling = scalingType
        requestLayout()
    }

    fun setTranslationMatrix(matrix: Matrix) {
        drawMatrix.set(matrix)
    }

    override fun onFrame(frame: VideoFrame) = eglRenderer.onFrame(frame)
}
