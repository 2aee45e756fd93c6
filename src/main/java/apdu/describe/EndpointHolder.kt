package apdu.describe

import com.assaabloy.mobilekeys.api.EndpointInfo

/** Holds this device's endpoint, as [EndpointStateChecker] checks it. */
interface EndpointHolder {
    /**
     * Null when there is none; MobileKeysImpl's [isExpired] then gives false.
     */
    fun getEndpointInfo(): EndpointInfo?

    fun isExpired(): Boolean
}
