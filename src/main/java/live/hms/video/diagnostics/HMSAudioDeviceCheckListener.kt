package live.hms.video.diagnostics

import live.hms.video.error.HMSException

interface HMSAudioDeviceCheckListener {
    fun onSuccess()
    fun onError(error: HMSException)
    fun onAudioLevelChanged(decibel: Int)
}
