package events

import android.content.Context
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import java.util.Collections
import java.util.UUID

/**
 * Creates the SDK's objects and holds the values of one SDK session. A class that implements
 * [ObjectFactoryInitializationStrategy] is set up through initialize(objectFactory, params), and
 * kept for later calls when its keepsInstance() says so; any other class is created anew on each
 * call.
 */
class ObjectFactory(context: Context) {

    @get:JvmName("context")
    val context: Context = context.applicationContext ?: context

    val sessionId: String? = UUID.randomUUID().toString()

    private val instances: MutableMap<Class<*>, Any> = Collections.synchronizedMap(HashMap())
    private val values: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

    init {
        appContext = this.context
    }

    fun getContext(): Context = context

    fun <T> get(clazz: Class<T>): T {
        instances[clazz]?.let { return clazz.cast(it) }
        val instance = clazz.getDeclaredConstructor().newInstance()
        if (instance is ObjectFactoryInitializationStrategy) {
            instance.initialize(this, null)
            if (instance.keepsInstance()) {
                synchronized(instances) {
                    return clazz.cast(instances.getOrPut(clazz) { instance })
                }
            }
        }
        return instance
    }

    inline fun <reified T> get(): T = get(T::class.java)

    fun getValue(key: String): Any? = values[key]

    fun putValue(key: String, value: Any?) {
        values[key] = value
    }

    companion object {
        /** The SDK settings (the app's manifest meta-data) and the values stored beside them. */
        private val metaData: MutableMap<String, Any?> = Collections.synchronizedMap(HashMap())

        @Volatile
        private var appContext: Context? = null

        @Suppress("UNCHECKED_CAST")
        fun <T> get(key: String): T = metaData[key] as T

        fun getMetaData(key: String): Any? = metaData[key]

        fun putMetaData(key: String, value: Any?) {
            metaData[key] = value
        }

        fun getContext(): Context = appContext ?: throw IllegalStateException("SDK not initialized")
    }
}
