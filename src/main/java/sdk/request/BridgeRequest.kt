/*
 * Base class for requests sent over the merchant bridge. A subclass gives the request name and its
 * constraints, and toJson writes those constraints into one JSON object keyed by each constraint's
 * name. buildConstraints collects the shared constraints from metadata and the host package's
 * version name, and subclasses append their own.
 */
package sdk.request

import events.ObjectFactory
import org.json.JSONObject
import sdk.ContextHolder

abstract class BridgeRequest(val name: String) {
    abstract fun constraints(): List<Constraint>

    fun toJson(): String {
        return JSONObject().apply {
            constraints().forEach {
                // JSONObject.put replaces an existing key, so a later constraint with the same
                // name overwrites an earlier one.
                put(it.name, it.value())
            }
        }.toString()
    }

    companion object {
        fun buildConstraints(objectFactory: ObjectFactory): MutableList<Constraint> {
            // Metadata that is missing or null becomes an empty string.
            val appId = ObjectFactory.getMetaData("com.valdano.android.sdk.AppId") as String? ?: ""
            val sdkFlowId = ObjectFactory.getMetaData("flowId") as String? ?: ""
            // With no ContextHolder registered the version is "". If the lookup throws, it stays
            // "unknown". A null versionName also falls through to "" through the elvis below.
            val merchantAppVersion =
                objectFactory.get(ContextHolder::class.java)?.let { holder ->
                    var version: String? = "unknown"
                    try {
                        // The fetched context is stored on the holder, so later calls reuse it.
                        if (holder.contextSafe == null) {
                            holder.contextSafe = ObjectFactory.getContext()
                        }
                        version = holder.contextSafe.packageManager.getPackageInfo(
                            holder.contextSafe.packageName,
                            0
                        ).versionName
                    } catch (e: Exception) {
                        // the version stays "unknown"
                    }
                    version
                } ?: ""
            val merchantId = ObjectFactory.getMetaData("com.valdano.android.sdk.MerchantId") as String? ?: ""
            // Gives the five shared constraints in a fixed order. SdkVersionConstraint takes no
            // input.
            return mutableListOf(
                MerchantAppIdConstraint(appId),
                SdkFlowIdConstraint(sdkFlowId),
                SdkVersionConstraint(),
                MerchantAppVersionConstraint(merchantAppVersion),
                MerchantIdConstraint(merchantId)
            )
        }
    }

}
