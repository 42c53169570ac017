package live.hms.video.diagnostics

import live.hms.video.diagnostics.models.ConnectivityStats

/** Keeps the latest connection stats of the diagnostic room in the running check's result. */
class ConnectivityStatsObserver(private val diagnostics: HMSDiagnostics) {
    fun onStats(stats: ConnectivityStats) {
        diagnostics.result.mediaServerReport.stats = stats
    }
}
