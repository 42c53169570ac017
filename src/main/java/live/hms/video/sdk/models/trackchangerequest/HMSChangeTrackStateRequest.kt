package live.hms.video.sdk.models.trackchangerequest

class HMSChangeTrackStateRequest
