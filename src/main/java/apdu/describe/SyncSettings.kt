package apdu.describe

import okhttp3.Request

/** How the SDK's requests to its server are made. */
interface SyncSettings {
    /**
     * Adding a type forces every exhaustive when over it to change, as in DefaultSyncSettings.
     */
    enum class RequestType { FETCH }

    fun createRequest(url: String, type: RequestType): Request
}
