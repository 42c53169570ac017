package model

import events.ObjectFactory
import org.json.JSONObject

/** A model over a JSON object. */
open class JsonModel {

    var jsonObject: JSONObject = JSONObject()

    fun set(key: String, value: Any?) {
        put(jsonObject, null, key, value)
    }

    /** The value at [key], null when it is absent or JSON null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String): T = jsonObject.opt(key).takeIf { it != JSONObject.NULL } as T

    open fun put(key: String, value: Any?) {
        set(key, value)
    }

    override fun toString(): String = jsonObject.toString()

    companion object {
        /** A [clazz] made by [objectFactory] over [json], or null when [json] is no JSON object. */
        fun <T : JsonModel> parse(json: String?, objectFactory: ObjectFactory, clazz: Class<T>): T? {
            if (json == null) return null
            return try {
                val parsed = JSONObject(json)
                objectFactory.get(clazz).also { it.jsonObject = parsed }
            } catch (e: Exception) {
                null
            }
        }

        fun put(jsonObject: JSONObject, objectFactory: ObjectFactory?, key: String, value: Any?) {
            jsonObject.put(key, if (value is JsonModel) value.jsonObject else JSONObject.wrap(value) ?: value.toString())
        }
    }
}
