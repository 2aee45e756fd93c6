package apdu.describe

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import java.util.Date

/** The SDK's mobile keys: this device's endpoint and its keys, the lease on them, and the statistics sink. */
open class MobileKeysImpl @JvmOverloads constructor(
    private val endpointInfo: EndpointInfo?,
    private val keys: List<MobileKey>,
    private val eventSink: EventSink = LoggingEventSink()
) : MobileKeys, ConnectionSettings, EndpointHolder {
    /**
     * Each instance has its own lease.
     */
    private val credentials = CredentialStore()

    internal fun credentialStore() = credentials

    override fun getEndpointInfo() = endpointInfo

    override fun listMobileKeys() = keys

    /**
     * The default LoggingEventSink logs only event types.
     */
    override fun getEventSink() = eventSink

    /**
     * No endpoint or no expiration date counts as not expired; the date is compared with the
     * current time on each call.
     */
    override fun isExpired() = endpointInfo?.expirationDate?.before(Date()) == true
}
