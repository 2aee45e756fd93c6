/*
 * Turns the server's answer to an event-filter fetch into a FetchEventFilterTaskResult. A failure
 * status, or a body that is not a filter with an events list, becomes a failure carrying
 * SERVER_COMMUNICATION_FAILED. Otherwise the result is a success holding the event names.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.google.gson.Gson
import com.google.gson.JsonParseException

/** Reads the server's event filter, {"events": [names]}. */
object EventFilterResponseParser {
    fun parse(response: JsonResponse): FetchEventFilterTaskResult {
        if (!response.isSuccessful()) {
            return FailedFetchEventFilterTaskResult(ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED))
        }
        return try {
            val events: Set<String>? = Gson().fromJson(response.body(), ValidEventFilter::class.java)?.events
            // An empty body makes fromJson return null and so also ends here, with this exception
            // as the failure's cause.
            if (events == null) throw JsonParseException("no events in the event filter")
            SuccessfulFetchEventFilterTaskResult(events.toSet())
        } catch (e: JsonParseException) {
            FailedFetchEventFilterTaskResult(ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e))
        }
    }
}
