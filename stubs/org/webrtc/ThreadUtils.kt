// Stand-in for the WebRTC renderer library: a plain replacement that lets the project's code run. It is not the renderer.
package org.webrtc

import android.os.Looper
import java.util.concurrent.CountDownLatch

object ThreadUtils {
    fun checkIsOnMainThread() {
        check(Looper.myLooper() == Looper.getMainLooper()) { "Not on main thread!" }
    }

    /** Waits for the latch, carrying on through interrupts and restoring the flag after. */
    fun awaitUninterruptibly(latch: CountDownLatch) {
        var interrupted = false
        while (true) {
            try {
                latch.await()
                break
            } catch (e: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
    }
}
