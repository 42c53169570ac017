/*
 * Constraint that sends the given sub-entity id under subEntityId.
 */
package sdk.request

class SubEntityIdConstraint(private val constraintValue: String): Constraint("subEntityId", constraintValue) {
    override fun value(): Any {
        return constraintValue
    }
}
