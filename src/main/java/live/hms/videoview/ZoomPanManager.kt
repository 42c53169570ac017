/*
 * Turns touch events into a zoom/pan transform for the video view. Events enter through
 * shouldInterceptGesture, which acts only while the enabled flag is set. It feeds them to zoom and
 * pan detectors that share one MatrixManager. Each new matrix comes back through onMatrixUpdate
 * and is forwarded to the ZoomPanCallBack.
 */
package live.hms.videoview

import android.content.Context
import android.graphics.Matrix
import android.view.MotionEvent
import live.hms.video.video.utils.gesture.PanGestureDetector
import live.hms.video.video.utils.gesture.ZoomGestureDetector
import live.hms.video.video.utils.matrix.MatrixManager

class ZoomPanManager(context: Context, private val zoomPanCallBack : ZoomPanCallBack) : MatrixManager.Callback {
    companion object {
        val MAX_ZOOM = 3.0f
        val MIN_ZOOM = 1.0f
    }

    private var isZoomEnabled = false
    /**
     * This starts at MAX_ZOOM, and within this class it is changed only by setMaxZoom.
     */
    internal var currentZoom = MAX_ZOOM

    /**
     * Both gesture detectors are built on this single instance, so zoom and pan edit the same
     * matrix.
     */
    private val matrixManager by lazy {
        MatrixManager(this, this)
    }

    private val panGestureDetector by lazy {
        PanGestureDetector(context, matrixManager)
    }

    private val zoomGestureDetector by lazy {
        ZoomGestureDetector(context, matrixManager)
    }

    internal fun enableZoomAndPan(isZoomEnabled: Boolean) {
        this.isZoomEnabled = isZoomEnabled
    }

    internal fun isZoomEnabled() = isZoomEnabled

    override fun onMatrixUpdate(matrix: Matrix) {
        zoomPanCallBack.onMatrixUpdate(matrix)
    }

    internal fun resetZoomAndPan() {
        matrixManager.reset()
    }

    internal fun setContainerSize(width: Int, height: Int) {
        matrixManager.setContainerSize(width, height, true)
    }

    internal fun setMaxZoom(maxZoom: Float) {
        currentZoom = maxZoom
    }

    /**
     * This writes the same flag as enableZoomAndPan.
     */
    internal fun setZoomEnabled(isZoomEnabled: Boolean) {
        this.isZoomEnabled = isZoomEnabled
    }

    internal fun shouldInterceptGesture(event: MotionEvent): Boolean {
        if (!isZoomEnabled) return false
        val zoomIntercepted = zoomGestureDetector.interceptTouch(event)
        val panIntercepted = panGestureDetector.interceptTouch(event)
        // The non-short-circuit or lets both detectors see every event, so pan keeps tracking even
        // when zoom claims the touch.
        return zoomIntercepted or panIntercepted
    }

    interface ZoomPanCallBack {
        fun onMatrixUpdate(matrix: Matrix)
    }
}
