// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

/** Draws frames as a plain rectangle. */
class GlRectDrawer
