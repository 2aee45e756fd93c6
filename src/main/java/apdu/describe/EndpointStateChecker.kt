package apdu.describe

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger

/**
 * Checks the state of the endpoint before it is used.
 */
class EndpointStateChecker(private val endpointHolder: EndpointHolder) :
    EndpointCheck {

    private val logger: Logger = getClassLogger(this)

    /**
     * Validates the state of the endpoint.
     *
     * @throws ApiException if the endpoint state was invalid.
     */
    @Throws(ApiException::class)
    override fun checkEndpointState(): EndpointCheck.Result =
        when {
            endpointHolder.getEndpointInfo() == null || endpointHolder.isExpired() -> throw ApiException(
                InternalErrorCode.ENDPOINT_ERROR
            )


            else -> EndpointCheck.Result.VALID
        }
}
