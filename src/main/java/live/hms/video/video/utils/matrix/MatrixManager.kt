package live.hms.video.video.utils.matrix

import android.graphics.Matrix
import live.hms.videoview.ZoomPanManager

/**
 * Holds the zoom and pan of a picture that fills a container of the given size. The scale stays
 * between ZoomPanManager.MIN_ZOOM and zoomPanManager.currentZoom, and the scaled picture always
 * covers the container. Each change hands a new matrix to the callback.
 */
class MatrixManager(private val callback: Callback, private val zoomPanManager: ZoomPanManager) {
    interface Callback {
        fun onMatrixUpdate(matrix: Matrix)
    }

    private var containerWidth = 0f
    private var containerHeight = 0f
    private var scale = ZoomPanManager.MIN_ZOOM
    private var translateX = 0f
    private var translateY = 0f

    fun setContainerSize(width: Int, height: Int, reset: Boolean) {
        containerWidth = width.toFloat()
        containerHeight = height.toFloat()
        if (reset) reset() else update()
    }

    fun reset() {
        scale = ZoomPanManager.MIN_ZOOM
        translateX = 0f
        translateY = 0f
        update()
    }

    /** Scales by factor around the focus point, which stays where it is on screen. */
    fun zoom(factor: Float, focusX: Float, focusY: Float) {
        val newScale = (scale * factor).coerceAtMost(zoomPanManager.currentZoom).coerceAtLeast(ZoomPanManager.MIN_ZOOM)
        val applied = newScale / scale
        translateX = focusX - (focusX - translateX) * applied
        translateY = focusY - (focusY - translateY) * applied
        scale = newScale
        update()
    }

    fun pan(dx: Float, dy: Float) {
        translateX += dx
        translateY += dy
        update()
    }

    private fun update() {
        translateX = translateX.coerceIn(containerWidth - containerWidth * scale, 0f)
        translateY = translateY.coerceIn(containerHeight - containerHeight * scale, 0f)
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        matrix.postTranslate(translateX, translateY)
        callback.onMatrixUpdate(matrix)
    }
}
