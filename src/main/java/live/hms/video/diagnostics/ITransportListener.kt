package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.IceCandidate

/** Transport events reported while the diagnostic room is joined. */
interface ITransportListener {
    fun onWebSocketConnected(websocketUrl: String)
    fun onInitFetched()
    fun onICEConnected(isPublish: Boolean)
    fun onIceCandidate(candidate: IceCandidate, isPublish: Boolean)
    fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent?, isPublish: Boolean)
    fun onMediaCaptured()
    fun onMediaPublished()
    fun onNetworkQuality(quality: Int)
    fun onError(error: HMSException)
    fun onCompleted()
}
