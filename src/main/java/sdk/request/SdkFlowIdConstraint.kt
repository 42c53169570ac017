/*
 * Constraint that sends the given SDK flow id under sdkFlowId.
 */
package sdk.request

class SdkFlowIdConstraint(private val constraintValue: String): Constraint("sdkFlowId", constraintValue) {
    override fun value(): Any {
        return constraintValue
    }
}
