package apdu.describe

import okhttp3.Response

/** A server's answer whose body is JSON. */
class JsonResponse(private val response: Response) {
    fun isSuccessful() = response.isSuccessful

    /**
     * string() consumes and closes the body, so call this once; no body gives "".
     */
    fun body(): String = response.body?.string().orEmpty()
}
