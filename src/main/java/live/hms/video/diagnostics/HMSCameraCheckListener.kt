package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSVideoTrack

interface HMSCameraCheckListener {
    fun onVideoTrack(localTrack: HMSVideoTrack)
    fun onError(error: HMSException)
}
