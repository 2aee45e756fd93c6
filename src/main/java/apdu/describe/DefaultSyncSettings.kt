package apdu.describe

import okhttp3.Request

/** Plain requests: a fetch is a GET of the URL. */
class DefaultSyncSettings : SyncSettings {
    /**
     * The when has no else, so a new RequestType must get a branch here before this compiles.
     */
    override fun createRequest(url: String, type: SyncSettings.RequestType): Request = when (type) {
        SyncSettings.RequestType.FETCH -> Request.Builder().url(url).get().build()
    }
}
