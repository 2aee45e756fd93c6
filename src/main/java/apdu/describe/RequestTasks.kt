/*
 * Runs an event-filter request on an AsyncTask. doInBackground executes it with one lazily built
 * OkHttpClient and parses the answer. onPostExecute then hands the result to the callback on the
 * main thread. The returned task sends nothing until the caller executes it.
 */
package apdu.describe

import android.os.AsyncTask
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/** Background requests to the SDK's server; the result is handed on on the main thread. */
object RequestTasks {
    private val client by lazy { OkHttpClient() }

    fun create(
        request: Request,
        parser: EventFilterResponseParser,
        onResult: (FetchEventFilterTaskResult) -> Unit
    ): AsyncTask<Void, Void, FetchEventFilterTaskResult> = object : AsyncTask<Void, Void, FetchEventFilterTaskResult>() {
        override fun doInBackground(vararg params: Void?): FetchEventFilterTaskResult = try {
            // use closes the response once parsing ends, even if parse throws.
            client.newCall(request).execute().use { parser.parse(JsonResponse(it)) }
        } catch (e: IOException) {
            // A network failure gets the same error code as a bad status, with the IOException as
            // cause; other exceptions are not caught.
            FailedFetchEventFilterTaskResult(ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e))
        }

        override fun onPostExecute(result: FetchEventFilterTaskResult) = onResult(result)
    }
}
