package viewmodel

import org.json.JSONObject

/** The values the page response carries in its "store" object, such as the "FAILED" response. */
class PgSdkStore(private val values: JSONObject = JSONObject()) {

    fun get(key: String): Value? =
        if (values.isNull(key)) null else Value(values.get(key))

    class Value(private val value: Any) {
        fun asString(): String = value.toString()
    }
}
