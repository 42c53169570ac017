// Stand-in for the diagnostic token server: a plain replacement that lets the project's code run. It is
// not the real server. It hands out the tokens registered per region.
package live.hms.video.diagnostics

import live.hms.video.error.HMSException

class DiagnosticTokenResponse(val token: String?)

object DiagnosticTokenService {
    private val tokens = HashMap<String?, String?>()

    fun register(region: String?, token: String?) {
        tokens[region] = token
    }

    suspend fun getDiagnosticRoomToken(region: String?, userId: String?): DiagnosticTokenResponse {
        if (!tokens.containsKey(region)) throw HMSException("No diagnostic room for region $region", false)
        return DiagnosticTokenResponse(tokens[region])
    }
}
