/*
 * Serves as the room-event listener for the diagnostic connectivity test, working against the
 * shared HMSDiagnostics instance. Joining starts stats observation and schedules the leave that
 * ends the test. Errors are recorded in the shared result, and terminal ones end the test at once.
 * A reconnect folds the elapsed time into the quality samples and then refreshes the average
 * score.
 */
package live.hms.video.diagnostics

import live.hms.video.error.HMSException
import live.hms.video.media.tracks.HMSTrack
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSMessage
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.HMSRoleChangeRequest
import live.hms.video.sdk.models.HMSRoom
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import live.hms.video.sdk.models.enums.HMSRoomUpdate
import live.hms.video.sdk.models.enums.HMSTrackUpdate
import live.hms.video.sdk.models.trackchangerequest.HMSChangeTrackStateRequest
import live.hms.video.utils.HMSLogger

class ConnectivityTestRoomListener(private val diagnostics: HMSDiagnostics):HMSUpdateListener {

    override fun onJoin(room: HMSRoom) {
        HMSLogger.d("HMSDiagnostic","Joined Diagnostic room")
        diagnostics.delegate.addStatsObserver(ConnectivityStatsObserver(diagnostics))
        // The 20000 ms delay caps the test at 20 seconds after join. tearDownDiagnostic clears
        // every pending callback on this handler, so if the test ends first, this leave never
        // runs.
        diagnostics.handler.postDelayed({ diagnostics.leaveConnectivityTestRoom() }, 20000)
    }

    override fun onRoomUpdate(type: HMSRoomUpdate, hmsRoom: HMSRoom) {}

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {}

    override fun onTrackUpdate(type: HMSTrackUpdate, track: HMSTrack, peer: HMSPeer) {
        HMSLogger.d("HMSDiagnostic","onTrackUpdate :: $type")
    }

    override fun onError(error: HMSException) {
        HMSLogger.e("HMSDiagnostic","error :: ${error.message}")
        (diagnostics.result.errors as ArrayList<HMSException>).add(error)
        // A terminal error completes the test without leaving the room. The completion resets the
        // result and clears the listener.
        if(error.isTerminal){
            HMSLogger.e("HMSDiagnostic","Terminal error received. Completing the test")
            diagnostics.handleTestCompletion()
        }
    }

    override fun onMessageReceived(message: HMSMessage) {}

    override fun onReconnecting(error: HMSException) {
        HMSLogger.e("HMSDiagnostic","onReconnecting")
        // Backfilling before averaging makes the time before the reconnect count at the last known
        // score. For example, 3 s since the last update adds three copies of that score.
        diagnostics.addPendingCQSTillNow()
        diagnostics.updateAverageCQSInResult()
    }

    override fun onRoleChangeRequest(request: HMSRoleChangeRequest) {}
    override fun onChangeTrackStateRequest(details: HMSChangeTrackStateRequest) {}

}
