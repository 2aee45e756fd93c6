package apdu.describe

import android.content.Context

/** Facts about the device and its setup. */
object DeviceInfo {
    /** The application's meta-data entry that holds the SDK server's base URL. */
    const val BASE_URL_KEY = "apdu.describe.BASE_URL"

    /** The SDK server's base URL, as the app's manifest sets it; empty when it sets none. */
    fun baseUrl(context: Context): String = context.applicationInfo.metaData?.getString(BASE_URL_KEY).orEmpty()
}
