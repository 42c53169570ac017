/*
 * Binds a remote track to HMSTextureRenderer over a bare SurfaceTexture and checks layer choice,
 * rotated resolution reporting, and that nothing is reported after release.
 */
package live.hms.videoview

import android.graphics.SurfaceTexture
import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.tracks.HMSRemoteVideoTrack
import live.hms.videoview.textureview.HMSTextureRenderer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HMSTextureRendererTest {
    @Test
    fun bindsTrackPicksLayerOnceEnabledReportsRotatedSizeAndReleases() {
        val renderer = HMSTextureRenderer(SurfaceTexture(0))
        val rec = Recorder().also { renderer.addVideoViewStateChangeListener(it) }
        val track = HMSRemoteVideoTrack("r1", 7L, layerDefs)
        renderer.addTrack(track)
        // The 320x180 display size leaves the layer at HIGH until auto layer selection is turned
        // on, which then picks LOW.
        renderer.displayResolution(320, 180)
        assertEquals(HMSLayer.HIGH, track.layer)
        renderer.disableAutoSimulcastLayerSelect(false)
        assertEquals(HMSLayer.LOW, track.layer)
        // A 640x480 frame rotated 90 degrees is reported as 480x640, after the first-frame event.
        track.pushFrame(VideoFrame(640, 480, 90)); idle()
        assertEquals(listOf("first", "480x640"), rec.events)
        // The renderer is kept so that a frame sent to it after removeTrack can show it no longer
        // reports.
        val released = renderer.renderer!!
        renderer.removeTrack()
        assertNull(renderer.getTrack() ?: renderer.renderer)
        released.onFrame(VideoFrame(320, 240)); idle()
        assertEquals(2, rec.events.size)
    }
}
