package live.hms.video.media.settings

class HMSVideoTrackSettings {
    enum class CameraFacing { FRONT, BACK }
}
