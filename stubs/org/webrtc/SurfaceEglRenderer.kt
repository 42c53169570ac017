// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.graphics.SurfaceTexture

/** An EglRenderer that draws into a SurfaceTexture; it renders only while it has that surface. */
class SurfaceEglRenderer(name: String) : EglRenderer(name) {
    private var surface: SurfaceTexture? = null

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents, configAttributes: IntArray, drawer: GlRectDrawer) {
        init(sharedContext, rendererEvents)
    }

    fun createEglSurface(surfaceTexture: SurfaceTexture) {
        surface = surfaceTexture
    }

    /** Drops the surface, then runs the callback. */
    fun releaseEglSurface(completionCallback: Runnable) {
        surface = null
        completionCallback.run()
    }

    override fun canRender() = super.canRender() && surface != null
}
