package live.hms.videoview

/**
 * Listener type held by VideoTrackManager for frame size changes.
 */
interface ResolutionChangeListener
