// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.opengl.EGL14

interface EglBase {
    /** A shared EGL context renderers are set up on. */
    class Context

    companion object {
        val CONFIG_PLAIN = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
        )
    }
}
