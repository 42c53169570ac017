package logging

import android.util.Log

/** The SDK's log, written to the platform log. */
object Logger {
    fun debug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun info(tag: String, msg: String, t: Throwable? = null) {
        Log.i(tag, msg, t)
    }

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun log(tag: String, msg: String, t: Throwable?) {
        Log.d(tag, msg, t)
    }
}
