/*
 * Constraint that always sends the fixed SDK version string under sdkVersion.
 */
package sdk.request

class SdkVersionConstraint: Constraint("sdkVersion", value) {
    companion object {
        private val value = "5.0.1"
    }

    override fun value(): Any {
        return value
    }
}
