/*
 * Draws a video track's frames into a SurfaceTexture through a WebRTC SurfaceEglRenderer that
 * shares the SDK's EGL context. Track handling is delegated to a lazily built VideoTrackManager.
 * Its callbacks create the renderer in init on the first addTrack and tear it down in release on
 * removeTrack. Frame-size changes from the renderer resize the texture's buffer and are relayed
 * through the manager to the state listener, both on the main thread.
 */
package live.hms.videoview.textureview

import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID
import java.util.concurrent.CountDownLatch
import live.hms.video.media.tracks.HMSVideoTrack
import live.hms.video.utils.SharedEglContext
import live.hms.videoview.VideoViewStateChangeListener
import live.hms.videoview.common.VideoTrackManager
import org.webrtc.EglBase
import org.webrtc.GlRectDrawer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceEglRenderer
import org.webrtc.ThreadUtils

/**
 * Renders video track frames to the given SurfaceTexture.
 */
class HMSTextureRenderer(private val surfaceTexture: SurfaceTexture) {
    internal var renderer: SurfaceEglRenderer? = null
    val TAG = "HMSTextureRenderer"

    /**
     * The trailing false turns off auto simulcast layer selection until
     * disableAutoSimulcastLayerSelect(false) is called. The sink lambda relies on init having run,
     * which the manager's safeInit does before any bind.
     */
    private val videoTrackManager by lazy {
        VideoTrackManager(
            attachedVideoSink = { renderer!! },
            initRenderer = { rendererEvents->
                init()
            },
            releaseRenderer = {
                release()
            },
            clearFrame = {
                renderer?.clearFrame()
            },
            false
        )
    }

    /**
     * JvmOverloads lets Java callers omit clearFrameBuffer.
     */
    @JvmOverloads
    fun addTrack(track: HMSVideoTrack, clearFrameBuffer: Boolean = false) {
        videoTrackManager.addTrack(track, clearFrameBuffer)
    }

    /**
     * Must run on the main thread. The events it registers call the manager's RendererEvents
     * methods directly, so the rendererEvents argument given to initRenderer is not used.
     */
    internal fun init() {
        val surfaceEglRenderer = SurfaceEglRenderer(UUID.randomUUID().toString())
        ThreadUtils.checkIsOnMainThread()
        surfaceEglRenderer.init(
            SharedEglContext.context,
            object : RendererCommon.RendererEvents {
                override fun onFirstFrameRendered() {
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFirstFrameRendered()
                    }
                }

                override fun onFrameResolutionChanged(
                    videoWidth: Int,
                    videoHeight: Int,
                    rotation: Int
                ) {
                    // Quarter-turn rotations swap the axes; for example, 640x480 at rotation 90
                    // becomes 480x640.
                    val rotatedWidth = if (rotation % 180 == 0) videoWidth else videoHeight
                    val rotatedHeight = if (rotation % 180 == 0) videoHeight else videoWidth
                    Handler(Looper.getMainLooper()).post {
                        videoTrackManager.onFrameResolutionChanged(rotatedWidth, rotatedHeight, rotation)
                        // Sizes the texture buffer to the upright frame dimensions computed above.
                        surfaceTexture.setDefaultBufferSize(rotatedWidth, rotatedHeight)
                    }
                }
            }, EglBase.CONFIG_PLAIN, GlRectDrawer())
        // Attaches the EGL surface to the SurfaceTexture passed to the constructor.
        surfaceEglRenderer.createEglSurface(surfaceTexture)
        renderer = surfaceEglRenderer
    }

    internal fun release() {
        // A release without a prior init only logs and returns.
        if(renderer==null){
            Log.d(TAG, "HMSTextureRenderer Release called without init ")
            return
        }
        ThreadUtils.checkIsOnMainThread()
        // The EGL surface is released through a callback; the main thread blocks until that
        // callback counts down, so the surface is gone before the renderer itself is released.
        val eglCleanupBarrier = CountDownLatch(1)
        renderer?.releaseEglSurface { eglCleanupBarrier.countDown() }
        ThreadUtils.awaitUninterruptibly(eglCleanupBarrier)
        renderer?.release()
        renderer = null
    }

    fun addVideoViewStateChangeListener(listener: VideoViewStateChangeListener?){
        videoTrackManager.videoViewStateChangeListener = listener
    }

    fun disableAutoSimulcastLayerSelect(disable:Boolean){
        videoTrackManager.disableAutoSimulcastLayerSelect(disable)
    }

    /**
     * The size is stored either way, but a layer is only requested while auto selection is
     * enabled.
     */
    fun displayResolution(width: Int,height: Int){
        videoTrackManager.onSizeChanged(width,height)
    }

    fun getTrack():HMSVideoTrack?{
        return videoTrackManager.currentTrack
    }

    fun removeTrack() {
        videoTrackManager.removeTrack()
    }
}
