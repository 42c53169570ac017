package app.dispatch

import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.internal.MainDispatcherFactory

/** Makes [MainDispatcherLoader.main] the program's Dispatchers.Main. */
class HandlerMainDispatcherFactory : MainDispatcherFactory {
    override val loadPriority: Int
        get() = Int.MAX_VALUE / 2

    override fun createDispatcher(allFactories: List<MainDispatcherFactory>): MainCoroutineDispatcher =
        MainDispatcherLoader.main ?: throw IllegalStateException("No main looper handler")

    override fun hintOnError(): String = "Main dispatcher needs the Android main looper"
}
