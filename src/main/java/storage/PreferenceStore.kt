/*
 * Wraps one private SharedPreferences file whose name is fixed at construction and defaults to the
 * event file. initialize must run before any other call so that the factory's context is
 * available. Each write opens its own editor and commits it synchronously, so the value is on disk
 * before the method returns.
 */
package storage

import android.content.Context
import android.content.SharedPreferences
import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.FactoryParams
import events.ObjectFactory

/** A SharedPreferences file; made by the ObjectFactory, it is the event list's own file. */
class PreferenceStore(private val fileName: String = "intent_sdk_events") : ObjectFactoryInitializationStrategy {

    private lateinit var context: Context

    override fun initialize(objectFactory: ObjectFactory, factoryParams: FactoryParams?) {
        context = objectFactory.context
    }

    override fun keepsInstance(): Boolean = true

    /**
     * Looked up anew on every call rather than cached, and throws if initialize has not yet set
     * the context.
     */
    fun getSharedPreferences(): SharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    fun sharedPreferences(): SharedPreferences = getSharedPreferences()

    fun putString(key: String, value: String?) {
        getSharedPreferences().edit().putString(key, value).commit()
    }

    fun putLong(key: String, value: Long) {
        getSharedPreferences().edit().putLong(key, value).commit()
    }

    fun putBoolean(key: String, value: Boolean) {
        getSharedPreferences().edit().putBoolean(key, value).commit()
    }

    /**
     * Stored as an Int under the batch-size key, which the tests read back with getInt.
     */
    fun setBatchSize(batchSize: Int) {
        getSharedPreferences().edit().putInt("event_batching_batch_size_int", batchSize).commit()
    }
}
