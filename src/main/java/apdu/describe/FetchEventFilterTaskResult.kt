package apdu.describe

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/** What fetching the server's event filter gave. */
sealed class FetchEventFilterTaskResult

/**
 * Event names as the server sent them; empty when it lists none.
 */
class SuccessfulFetchEventFilterTaskResult(val uniqueEvents: Set<String>) : FetchEventFilterTaskResult()

class FailedFetchEventFilterTaskResult(val e: ApiException) : FetchEventFilterTaskResult()
