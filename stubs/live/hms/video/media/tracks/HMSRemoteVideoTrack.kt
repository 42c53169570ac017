// Stand-in for the video engine's remote video track: a plain replacement that lets the project's code run. It is not the engine.
package live.hms.video.media.tracks

import live.hms.video.media.settings.HMSLayer
import live.hms.video.media.settings.HMSSimulcastLayerDefinition
import org.webrtc.VideoSink

/** A received track; setLayer picks which simulcast layer is received. */
class HMSRemoteVideoTrack(
    trackId: String,
    val ssrc: Long,
    val layerDefinition: List<HMSSimulcastLayerDefinition>? = null,
    layer: HMSLayer = HMSLayer.HIGH,
) : HMSVideoTrack(trackId) {
    private var currentLayer = layer
    val layer: HMSLayer get() = currentLayer

    fun setLayer(layer: HMSLayer) {
        currentLayer = layer
    }

    /** Adds the sink and receives the given layer from now on. */
    fun addSinkInternal(sink: VideoSink, layer: HMSLayer) {
        setLayer(layer)
        addSink(sink)
    }
}
