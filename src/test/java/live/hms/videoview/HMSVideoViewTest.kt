/*
 * Exercises HMSVideoView inside a real activity layout. It covers simulcast layer choice from the
 * view size, first-frame and resolution events, one-shot bitmap captures for remote and local
 * tracks, release on detach, and layout requests from scaling changes. ZoomPanTest drives
 * onTouchEvent with synthetic pinch and drag gestures on a laid-out view and reads the resulting
 * drawMatrix. The helpers and Recorder are top level, so HMSTextureRendererTest uses them too.
 */
package live.hms.videoview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.PointerCoords
import android.view.MotionEvent.PointerProperties
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import live.hms.video.media.settings.HMSSimulcastLayerDefinition.Resolution
import live.hms.video.media.tracks.HMSLocalVideoTrack
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.webrtc.RendererCommon.ScalingType
import org.webrtc.VideoFrame

/**
 * Three simulcast layers, largest first: HIGH 1280x720, MEDIUM 640x360, LOW 320x180.
 */
val layerDefs = listOf(HMSLayer.HIGH to Resolution(1280, 720), HMSLayer.MEDIUM to Resolution(640, 360), HMSLayer.LOW to Resolution(320, 180))
    .map { HMSSimulcastLayerDefinition(it.first, it.second) }

/**
 * Runs the main looper 100 ms ahead, enough for the posted work these tests wait on.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Logs "first" for the first rendered frame and "WxH" for each resolution change.
 */
class Recorder : VideoViewStateChangeListener {
    val events = mutableListOf<String>()
    override fun onFirstFrameRendered() { events += "first" }
    override fun onResolutionChange(newWidth: Int, newHeight: Int) { events += "${newWidth}x$newHeight" }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HMSVideoViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val root = FrameLayout(activity).also { activity.setContentView(it) }
    /**
     * At 640x360 the view matches the MEDIUM layer exactly.
     */
    private val view = HMSVideoView(activity).also { root.addView(it, 640, 360) }

    private fun resize(w: Int, h: Int) {
        // Replacing the layout params and idling lays the view out again at the new size.
        view.layoutParams = FrameLayout.LayoutParams(w, h); idle()
    }

    @Test
    fun showsRemoteTrackAtClosestLayerReportsCapturesAndReleasesOnDetach() {
        val rec = Recorder().also { view.addVideoViewStateChangeListener(it) }
        val track = HMSRemoteVideoTrack("r1", 7L, layerDefs)
        view.addTrack(track); idle()
        assertEquals(HMSLayer.MEDIUM, track.layer)
        val shots = mutableListOf<Bitmap>()
        // A scale of 0.5 on a 640x360 remote frame gives a 320x180 bitmap. The request is served
        // once, so the second frame adds no shot.
        view.captureBitmap({ shots += it }, 0.5f)
        track.pushFrame(VideoFrame(640, 360)); idle()
        track.pushFrame(VideoFrame(640, 360)); idle()
        // The second frame of the same size adds no resolution event.
        assertEquals(listOf("first", "640x360"), rec.events)
        assertEquals(listOf(320 to 180), shots.map { it.width to it.height })
        // Detaching the view releases the track, so frames from the track, or fed straight to
        // onFrame, report nothing.
        root.removeView(view)
        assertNull(view.getTrack())
        track.pushFrame(VideoFrame(320, 180)); view.onFrame(VideoFrame(320, 180)); idle()
        assertEquals(2, rec.events.size)
    }

    @Test
    fun layerFollowsSizeOnlyWhileAutoSelectionIsOn() {
        val track = HMSRemoteVideoTrack("r1", 7L, layerDefs)
        view.addTrack(track); idle()
        // With auto selection off, the 300x200 resize keeps MEDIUM. Turning it back on picks LOW,
        // the layer closest to 300x200.
        view.disableAutoSimulcastLayerSelect(true)
        resize(300, 200)
        assertEquals(HMSLayer.MEDIUM, track.layer)
        view.disableAutoSimulcastLayerSelect(false)
        assertEquals(HMSLayer.LOW, track.layer)
    }

    @Test
    fun localTrackIsCapturedFromTheTrackAtFullSizeAndDroppedOnRemove() {
        // The capturer must be running, or the local track drops every frame.
        val track = HMSLocalVideoTrack("l1").apply { capturer.start() }
        val rec = Recorder().also { view.addVideoViewStateChangeListener(it) }
        view.addTrack(track); idle()
        val shots = mutableListOf<Bitmap>()
        // For a local track the scale is ignored: the bitmap comes from the track at the frame's
        // full 1280x720.
        view.captureBitmap({ shots += it }, 0.5f)
        track.pushFrame(VideoFrame(1280, 720)); idle()
        assertEquals(listOf(1280 to 720), shots.map { it.width to it.height })
        view.removeTrack()
        track.pushFrame(VideoFrame(640, 360)); idle()
        // Only the 1280x720 frame is reported; the frame sent after removeTrack is not.
        assertEquals(listOf("first", "1280x720"), rec.events)
    }

    @Test
    fun sameScalingTypeReachesRendererOnce() {
        // Clears the layout request left over from setup, so the next assertion sees only what
        // setScalingType causes.
        idle()
        view.setScalingType(ScalingType.SCALE_ASPECT_FILL)
        assertTrue(view.isLayoutRequested); idle()
        // Setting the current scaling type again requests no layout.
        view.setScalingType(ScalingType.SCALE_ASPECT_FILL)
        assertFalse(view.isLayoutRequested)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ZoomPanTest {
    /**
     * The view is not attached to any window, so the test measures and lays it out by hand.
     */
    private val view = HMSVideoView(RuntimeEnvironment.getApplication())
    private var time = SystemClock.uptimeMillis()

    /**
     * Sends one MotionEvent with a pointer for each x, y pair in xy, with ids from 0 and each
     * event 10 ms after the last. Returns whether the view consumed it.
     */
    private fun touch(action: Int, vararg xy: Float): Boolean {
        val n = xy.size / 2
        val props = Array(n) { PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        time += 10
        return view.onTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * One-finger drag from 200,150 by dx, dy in five equal moves.
     */
    private fun drag(dx: Float, dy: Float) {
        touch(MotionEvent.ACTION_DOWN, 200f, 150f)
        for (i in 1..5) touch(MotionEvent.ACTION_MOVE, 200f + dx * i / 5, 150f + dy * i / 5)
        touch(MotionEvent.ACTION_UP, 200f + dx, 150f + dy)
    }

    /**
     * Reads scale x and translation x and y from the view's draw matrix.
     */
    private fun values() = FloatArray(9).also { view.drawMatrix.getValues(it) }.let { listOf(it[Matrix.MSCALE_X], it[Matrix.MTRANS_X], it[Matrix.MTRANS_Y]) }

    @Test
    fun pinchZoomsUpToMaxAndDragPansWithinTheViewOnlyWhenEnabled() {
        repeat(2) { // onMeasure reads the size of the previous layout
            view.forceLayout()
            view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
            view.layout(0, 0, 400, 300)
        }
        // With zoom and pan off, the view does not consume the touch.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 200f, 150f))
        view.enableZoomAndPan(true)
        // The fingers start 200 px apart and end 1000 px apart, asking for 5x, but the scale stops
        // at 3.
        touch(MotionEvent.ACTION_DOWN, 100f, 150f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 150f, 300f, 150f)
        for (i in 1..20) touch(MotionEvent.ACTION_MOVE, 100f - 20 * i, 150f, 300f + 20 * i, 150f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), -300f, 150f, 700f, 150f)
        touch(MotionEvent.ACTION_UP, -300f, 150f)
        assertEquals(3f, values()[0], 0.01f)
        drag(1000f, 1000f)
        // Panning right and down is clamped at 0, so the zoomed content's top-left edge stays at
        // the view's corner.
        assertEquals(listOf(3f, 0f, 0f), values())
        drag(-1000f, -1000f)
        // Panning the other way stops at -(3 - 1) × 400 = -800 and -(3 - 1) × 300 = -600, which
        // keeps the 1200x900 content covering the 400x300 view.
        assertEquals(listOf(3f, -800f, -600f), values())
    }
}
