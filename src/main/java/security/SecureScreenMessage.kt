package security

/** Asks for the keep-screen-on flag to be set ([enable] true) or cleared. */
class SecureScreenMessage(@JvmField val enable: Boolean?)
