// Stand-in for the WebRTC library's selected-candidate-pair event: a plain replacement that lets the
// project's code run.
package org.webrtc

class CandidatePairChangeEvent(val local: IceCandidate, val remote: IceCandidate)
