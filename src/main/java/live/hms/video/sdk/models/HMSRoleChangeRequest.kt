package live.hms.video.sdk.models

class HMSRoleChangeRequest
