/*
 * Builds the main-thread dispatcher once, backed by an asynchronous Handler on the main Looper,
 * and yields null if construction throws anything.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor

object MainDispatcherLoader {

    val main: MainDispatcher? = try {
        HandlerMainDispatcher(createHandler(Looper.getMainLooper(), true))
    } catch (mainDispatcherError: Throwable) {
        null
    }

    /**
     * Async handlers are obtained by reflection: on API 28 and later via the static createAsync
     * factory, and earlier via the hidden (Looper, Callback, Boolean) constructor, with a fallback
     * to a plain Handler when that constructor is absent.
     */
    fun createHandler(mainLooper: Looper, async: Boolean): Handler {
        if (!async) return Handler(mainLooper)

        // Reflection errors on this path reach the caller; for main they end up as null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            method.invoke(null, mainLooper) as Handler
        } else {
            val constructor: Constructor<Handler>
            try {
                constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
            } catch (ignored: NoSuchMethodException) {
                // No async constructor available, fall back to a plain handler.
                return Handler(mainLooper)
            }
            constructor.newInstance(mainLooper, null, true)
        }
    }

    @Volatile
    private var choreographer: Choreographer? = null
}
