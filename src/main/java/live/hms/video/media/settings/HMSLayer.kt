package live.hms.video.media.settings

/** Simulcast layers a remote video track can be received on. */
enum class HMSLayer { HIGH, MEDIUM, LOW }
