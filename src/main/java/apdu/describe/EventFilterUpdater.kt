/*
 * Handles a JSON response, acting only when it reports success. It parses the body with Gson into
 * a ValidEventFilter, stores it on the reporter, then saves that filter's events as a string set
 * in the reporter's preferences. On failure both the filter and the preferences stay as they were.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson

internal class EventFilterUpdater(
                                  private val eventReporter: EventReporter):
        (JsonResponse) -> Unit{

    override fun invoke(response: JsonResponse) {
        when (response.isSuccessful()) {
            true -> {
                // The filter is assigned before the preferences edit because the edit reads its
                // events from eventReporter.eventFilter. A malformed body makes Gson throw here,
                // so nothing is saved.
                eventReporter.eventFilter =
                        Gson().fromJson(response.body(), ValidEventFilter::class.java)

                eventReporter.preferences.edit()
                        .putStringSet(HiddenStrings.decodeWithTable("", 'd', '\u0098', '\u0002'), eventReporter.eventFilter.events)
                        .apply()
            }
            false -> {}
        }
    }

}
