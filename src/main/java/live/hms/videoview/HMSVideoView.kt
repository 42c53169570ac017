/*
 * Renders an HMS video track on a WebRTC SurfaceViewRenderer and adds frame capture and zoom/pan
 * on top. Track handling is delegated to a lazily built VideoTrackManager. That manager is given
 * callbacks to get this view and to initialise the renderer with the shared EGL context, release
 * it and clear its frame. addTrack, removeTrack and layout size changes all flow into the manager.
 * Touches go first to ZoomPanManager, whose matrix updates are applied back to the renderer.
 * Measuring feeds the container size to that zoom logic, and detaching from the window removes the
 * current track.
 */
package live.hms.videoview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.sdk.HmsVideoFrameListener
import live.hms.video.utils.SharedEglContext
import live.hms.videoview.common.VideoTrackManager
import org.webrtc.EglRenderer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import kotlin.math.abs

class HMSVideoView : SurfaceViewRenderer {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    /**
     * The lambdas give the manager this view and the renderer's init (always with
     * SharedEglContext.context), release and clearFrame.
     */
    private val videoTrackManager by lazy {
        VideoTrackManager(
            { this@HMSVideoView },
            { rendererEvents -> this.init(SharedEglContext.context, rendererEvents) },
            { this.release() },
            { this.clearFrame() }
        )
    }

    /**
     * Each matrix the gesture logic produces is applied straight to the renderer through
     * setTranslationMatrix.
     */
    private val zoomPanManager by lazy {
        ZoomPanManager(context, object : ZoomPanManager.ZoomPanCallBack {
            override fun onMatrixUpdate(translationMatrix: Matrix) {
                setTranslationMatrix(translationMatrix)
            }
        })
    }

    private var currentScalingType: RendererCommon.ScalingType? = null

    /**
     * Local tracks are captured by the track itself at its maximum publish resolution. Any other
     * track, or no track, is grabbed from this renderer's next drawn frame through an EglRenderer
     * frame listener, with frameRate passed as that listener's second argument.
     */
    fun captureBitmap(
        onBitmap: (Bitmap) -> Unit,
        frameRate: Float = 1f
    ) {
        val currentTrack = videoTrackManager.currentTrack

        if (currentTrack is HMSLocalVideoTrack) {
            currentTrack.captureImageAtMaxPublishResolution(object : HmsVideoFrameListener {
                override fun onFrameCaptured(bitmap: Bitmap) {
                    onBitmap(bitmap)
                }
            })
        } else {
            val frameListener: EglRenderer.FrameListener = object : EglRenderer.FrameListener {
                override fun onFrame(bitmap: Bitmap?) {
                    onBitmap(bitmap!!)
                    // Remove the one-shot listener on the main thread once the frame is delivered
                    Handler(Looper.getMainLooper()).post {
                        // Posting is needed because onFrame runs on the render thread, where
                        // EglRenderer refuses removeFrameListener.
                        removeFrameListener(this);
                    }
                }
            }
            addFrameListener(frameListener, frameRate)
        }
    }

    /**
     * Only remote tracks are logged, with their id and ssrc, before being handed to the manager.
     */
    fun addTrack(track: HMSVideoTrack) {
        if (track is HMSRemoteVideoTrack) {
            Log.i("HMSVIDEOVIEW", "TRACK%%TRACK ADDED trackID: ${track.trackId} ssrc:${track.ssrc} ")
        }
        videoTrackManager.addTrack(track)
    }

    fun addVideoViewStateChangeListener(listener: VideoViewStateChangeListener?) {
        videoTrackManager.videoViewStateChangeListener = listener
    }

    fun disableAutoSimulcastLayerSelect(disable: Boolean) {
        videoTrackManager.disableAutoSimulcastLayerSelect(disable)
    }

    fun enableZoomAndPan(enable: Boolean) {
        // This is applied on every call, including when zoom is being disabled, before the flag
        // changes.
        setFpsReduction(60f)
        zoomPanManager.enableZoomAndPan(enable)
    }

    fun getTrack(): HMSVideoTrack? {
        return videoTrackManager.currentTrack
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The track is removed here so a view that leaves the window no longer has it attached in
        // the manager.
        removeTrack()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // abs keeps the size positive whatever order the edges come in; for example, left 0 and
        // right 720 give a width of 720.
        val width = abs(left - right)
        val height = abs(top - bottom)
        videoTrackManager.onSizeChanged(width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        zoomPanManager.setContainerSize(measuredWidth, measuredHeight)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When the zoom/pan logic consumes the event, the renderer's own touch handling is
        // skipped. With zoom disabled, the event always falls through to super.
        return zoomPanManager.shouldInterceptGesture(event) || super.onTouchEvent(event)
    }

    fun removeTrack() {
        val track = getTrack()
        if (track is HMSRemoteVideoTrack) {
            Log.i("HMSVIDEOVIEW", "TRACK%%TRACK remove trackID: ${track.trackId} ssrc:${track.ssrc} ")
        }
        videoTrackManager.removeTrack()
    }

    override fun setScalingType(scalingType: RendererCommon.ScalingType) {
        // currentScalingType starts as null, so the first call always reaches super, while repeats
        // of the same type are skipped.
        if(scalingType!=currentScalingType) {
            super.setScalingType(scalingType)
            currentScalingType = scalingType
        }
    }
}
