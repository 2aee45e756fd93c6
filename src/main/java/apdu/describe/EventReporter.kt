/*
 * Decides which events pass through as reportable, using a set of event names kept in shared
 * preferences and refreshed from a server. Construction builds an endpoint from the device base
 * URL, the manufacturer, model and OS release, and the sender, then starts an asynchronous fetch
 * on the executor at once. A successful fetch stores the returned names and swaps in a new filter.
 * Until then, or if the fetch fails or no endpoint could be built, the stored or default filter
 * applies, and convert returns an event only when its type name is in that filter.
 */
package apdu.describe

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import org.slf4j.LoggerFactory
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.HashSet
import java.util.concurrent.Executor

class EventReporter(context: Context,
                    sender: String,
                    internal val preferences: SharedPreferences,
                    private val config: SyncSettings,
                    private val endpoint: String? = buildEndpoint(DeviceInfo.baseUrl(context), sender),
                    private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR): ItemConverter {

    constructor(context: Context, sender: String)
            : this(context, sender, PreferencesProvider.sharedPreferences(context), DefaultSyncSettings())

    // starts from the stored event names, falling back to every known event type
    internal var eventFilter: ValidEventFilter = ValidEventFilter(
        preferences.getStringSet(StringDecoder.decodeWithKey("", '\u00f7', '\u00d2', '\u0000'), defaultEventNames())!!)

    init {
        fetchEventFilter()
    }

    private fun fetchEventFilter() {
        if (endpoint != null) {
            // The callback replaces eventFilter with the worker's result. It writes the same
            // preference key that the initial filter reads, so the two keys must stay identical
            // for a stored set to be picked up on the next construction.
            executeTask(RequestTasks.create(config.createRequest(endpoint, SyncSettings.RequestType.FETCH),
                EventFilterResponseParser) { result ->
                when (result) {
                    is SuccessfulFetchEventFilterTaskResult -> {
                        preferences.edit()
                            .putStringSet(StringDecoder.decodeWithKey("", '\u00f7', '\u00d2', '\u0000'), result.uniqueEvents)
                            .apply()
                        this.eventFilter = ValidEventFilter(result.uniqueEvents)
                    }
                    is FailedFetchEventFilterTaskResult -> {
                        log.error(result.e.detailedMessage())
                    }
                }
            })
        }
    }

    private fun executeTask(task: AsyncTask<Void, Void, *>) {
        task.executeOnExecutor(executor)
    }

    private fun defaultEventNames(): Set<String> = HashSet<String>().apply {
        Event.EventType.values().forEach { add(it.eventName()) }
    }

    override fun convert(event: Event?): Event? {
        // Null events and events whose type name is absent from the filter are both dropped by
        // returning null.
        if (event != null && eventFilter.events.contains(event.type().eventName())) return event
        return null
    }

    companion object {
        private val PREFERENCES_KEY =
            StringDecoder.decode("", 'n', '\u0002')
        private val SOURCE_TAG =
            StringDecoder.decode("", '\u00b5', '\u0003')
        private val log = LoggerFactory.getLogger(EventReporter::class.java)

        private fun buildPath(sender: String): String =
            "${StringDecoder.decode("", 'o', '\u0002')}${Build.MANUFACTURER}/${Build.MODEL}/${Build.VERSION.RELEASE}${StringDecoder.decode("", '\u00dc', '\u0004')}$sender/"

        private fun buildEndpoint(baseUrl: String, sender: String): String? {
            val path = buildPath(sender)
            try {
                val url = URL(baseUrl)
                // Keeps the base URL's protocol, host and port and appends the built path to its
                // path. The multi-argument URI constructor quotes illegal characters, such as a
                // space in a model name, before the URL is rebuilt.
                return URI(url.protocol, null, url.host, url.port, url.path + path,
                    null, null).toURL().toExternalForm()
            } catch (e: MalformedURLException) {
                // an unusable base URL leaves the endpoint unset, so no filter is fetched
            } catch (e: URISyntaxException) {
                // same as above
            }

            return null
        }
    }
}
