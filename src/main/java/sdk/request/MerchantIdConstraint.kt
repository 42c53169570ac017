/*
 * Constraint that sends the given merchant id under merchantId.
 */
package sdk.request

class MerchantIdConstraint(private val constraintValue: String): Constraint("merchantId", constraintValue) {
    override fun value(): Any {
        return constraintValue
    }
}
