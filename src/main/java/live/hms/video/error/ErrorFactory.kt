package live.hms.video.error

object ErrorFactory {
    enum class Action { TRACK }

    object TracksErrors {
        fun CantAccessCaptureDevice(action: Action, deviceName: String, message: String, isTerminal: Boolean) =
            HMSException("$action: cannot access capture device $deviceName: $message", isTerminal)
    }
}
