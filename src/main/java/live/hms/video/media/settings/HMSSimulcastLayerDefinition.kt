package live.hms.video.media.settings

/** One simulcast layer of a remote track and the frame size it carries. */
data class HMSSimulcastLayerDefinition(val layer: HMSLayer, val resolution: Resolution) {
    data class Resolution(val width: Int, val height: Int)
}
