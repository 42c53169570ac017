// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.graphics.Bitmap

/** A frame of the given buffer size, to be shown turned by rotation degrees. */
class VideoFrame(val width: Int, val height: Int, val rotation: Int = 0) {
    val rotatedWidth: Int get() = if (rotation % 180 == 0) width else height
    val rotatedHeight: Int get() = if (rotation % 180 == 0) height else width

    /** A bitmap of the frame as shown, scaled on both sides. */
    fun toBitmap(scale: Float): Bitmap =
        Bitmap.createBitmap(maxOf(1, (rotatedWidth * scale).toInt()), maxOf(1, (rotatedHeight * scale).toInt()), Bitmap.Config.ARGB_8888)
}
