package live.hms.video.sdk.models

class HMSConfig(val userName: String, val authtoken: String)
