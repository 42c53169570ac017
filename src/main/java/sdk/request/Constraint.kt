package sdk.request

/**
 * One entry of a bridge request's JSON: [name] is its key and [value] its value.
 */
abstract class Constraint(val name: String, value: Any) {
    abstract fun value(): Any
}
