package sdk.request

/**
 * Sent under the key "tokenId" as a number.
 */
class TokenIdConstraint(private val tokenId: Long) : Constraint("tokenId", tokenId) {
    override fun value(): Any {
        return tokenId
    }
}
