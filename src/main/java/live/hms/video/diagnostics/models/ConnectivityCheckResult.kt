package live.hms.video.diagnostics.models

import live.hms.video.error.HMSException
import org.webrtc.IceCandidate

/** Outcome of the connectivity and device checks. */
class ConnectivityCheckResult {
    var connectivityState: ConnectivityState? = null
    var testTimestamp: Long = 0L
    var isPublishICEConnected = false
    var isSubscribeICEConnected = false
    val signallingReport = SignallingReport()
    val mediaServerReport = MediaServerReport()
    val deviceTestReport = DeviceTestReport()
    val errors: List<HMSException> = ArrayList()
    /** Network-quality scores, one per second held (see HMSDiagnostics.addPendingCQSTillNow). */
    val networkQualityValues = ArrayList<Float>()
}

class SignallingReport {
    var connected = false
    var initConnected = false
    var websocketUrl: String? = null
}

class MediaServerReport {
    var publishICEConnected = false
    var subcribeICEConnected = false
    val publishIceCandidatesGathered: List<IceCandidate> = ArrayList()
    val subscribeIceCandidatesGathered: List<IceCandidate> = ArrayList()
    val publishICECandidatePairSelected = ICECandidatePair()
    val subscribeICECandidatePairSelected = ICECandidatePair()
    /** Mean of networkQualityValues. */
    var connectionQualityScore = 0f
    var stats: ConnectivityStats? = null
}

class ICECandidatePair {
    var local: IceCandidate? = null
    var remote: IceCandidate? = null
}

/** Bytes sent and received over the diagnostic room's connections, and packets lost. */
class ConnectivityStats(val bytesSent: Long, val bytesReceived: Long, val packetsLost: Long)

class DeviceTestReport {
    val videoInputReport = DeviceReport()
    val audioInputReport = DeviceReport()
    val audioOutputReport = DeviceReport()
}

class DeviceReport {
    var passed = false
}
