package live.hms.videoview

/**
 * Told when a view shows its first frame and when the frame size changes.
 */
interface VideoViewStateChangeListener {
    fun onFirstFrameRendered() {}
    fun onResolutionChange(newWidth: Int, newHeight: Int) {}
}
