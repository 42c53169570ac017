package live.hms.video.sdk.models.enums

enum class HMSRoomUpdate { ROOM_MUTED, ROOM_UNMUTED, ROOM_PEER_COUNT_UPDATED }
