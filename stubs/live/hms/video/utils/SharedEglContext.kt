// Stand-in for the video engine's shared EGL context: a plain replacement that lets the project's code run. It is not the engine.
package live.hms.video.utils

import org.webrtc.EglBase

/** One EGL context shared by every renderer. */
object SharedEglContext {
    val context: EglBase.Context by lazy { EglBase.Context() }
}
