/*
 * Bridge request named getUserMappingId that sends only the shared constraints from
 * buildConstraints.
 */
package sdk.request

import events.ObjectFactory

class UserMappingIdRequest(private val objectFactory: ObjectFactory): BridgeRequest("getUserMappingId") {
    override fun constraints(): List<Constraint> {
        return BridgeRequest.buildConstraints(objectFactory)
    }
}
