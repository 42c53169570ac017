/*
 * Constraint that sends the host app's version under merchantAppVersion.
 */
package sdk.request

class MerchantAppVersionConstraint(private val constraintValue: String): Constraint("merchantAppVersion", constraintValue) {
    override fun value(): Any {
        return constraintValue
    }
}
