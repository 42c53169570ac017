package live.hms.video.error

/** An SDK error. A terminal one ends the session it occurred in. */
class HMSException(override val message: String, val isTerminal: Boolean) : Exception(message)
