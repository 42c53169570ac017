// Stand-in for the WebRTC library's ICE candidate: a plain replacement that lets the project's code run.
package org.webrtc

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
