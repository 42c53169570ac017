package security

/** Whether the keep-screen-on flag is set. */
class SecureState(@JvmField val enabled: Boolean)
