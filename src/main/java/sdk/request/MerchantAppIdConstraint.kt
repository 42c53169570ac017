/*
 * Constraint that sends the given merchant app id under merchantAppId.
 */
package sdk.request

class MerchantAppIdConstraint(private val constraintValue: String): Constraint("merchantAppId", constraintValue) {
    override fun value(): Any {
        return constraintValue
    }
}
