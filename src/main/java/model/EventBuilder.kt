/*
 * Builds one SDK event as JSON. The constructor places an empty eventData object at the top level,
 * and every later put or addField writes into that same nested object, so toJsonString returns the
 * event with its fields under eventData.
 */
package model

import com.valdano.intent.sdk.core.ObjectFactoryInitializationStrategy
import events.FactoryParams
import events.ObjectFactory
import org.json.JSONObject

/** One SDK event: a top-level eventName and an eventData object that [put] and [addField] fill. */
class EventBuilder : JsonModel(), ObjectFactoryInitializationStrategy {

    lateinit var objectFactory: ObjectFactory

    init {
        set("eventData", JSONObject())
    }

    override fun initialize(objectFactory: ObjectFactory, factoryParams: FactoryParams?) {
        this.objectFactory = objectFactory
    }

    override fun keepsInstance(): Boolean = false

    override fun put(key: String, value: Any?) {
        // Throws if called before initialize, because the uninitialized objectFactory is read to
        // pass it as an argument.
        JsonModel.put(get<JSONObject>("eventData"), objectFactory, key, value)
    }

    fun addField(key: String, value: Any?) {
        put(key, value)
    }

    fun toJsonString(): String = jsonObject.toString()
}
