package live.hms.video.video.utils.gesture

import android.content.Context
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

/** Turns pinches into zoom steps on the matrix manager. */
class ZoomGestureDetector(context: Context, private val matrixManager: MatrixManager) {
    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            matrixManager.zoom(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    /** True while a pinch is in progress. */
    fun interceptTouch(event: MotionEvent): Boolean {
        detector.onTouchEvent(event)
        return detector.isInProgress
    }
}
