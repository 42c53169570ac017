package live.hms.video.sdk.models

class HMSRoom
