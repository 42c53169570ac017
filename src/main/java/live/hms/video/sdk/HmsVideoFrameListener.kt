package live.hms.video.sdk

import android.graphics.Bitmap

/** Receives a frame captured from a video track. */
interface HmsVideoFrameListener {
    fun onFrameCaptured(bitmap: Bitmap)
}
