/*
 * Bridge request named oneClickPayment. It sends the shared constraints and then a sub-entity id
 * and a token id appended after them.
 */
package sdk.request

import events.ObjectFactory

class OneClickPaymentRequest(
    private val objectFactory: ObjectFactory,
    private val subEntityId: String,
    private val tokenId: Long
) : BridgeRequest("oneClickPayment") {

    override fun constraints(): List<Constraint> {
        // buildConstraints returns a mutable list, so the two extra constraints can be added.
        return BridgeRequest.buildConstraints(objectFactory).apply {
            add(SubEntityIdConstraint(subEntityId))
            add(TokenIdConstraint(tokenId))
        }
    }
}
