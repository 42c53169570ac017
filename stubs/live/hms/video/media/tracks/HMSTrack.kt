// Stand-in for the video engine's tracks: a plain replacement that lets the project's code run. It is not the engine.
package live.hms.video.media.tracks

open class HMSTrack(val trackId: String)
