package security

/** Thrown when [SecureScreen] is used before an activity is set. */
class ActivityNotSetException : Exception("No activity set")
