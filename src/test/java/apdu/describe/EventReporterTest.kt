/*
 * Robolectric tests of EventReporter against a local HttpServer that records each request path and
 * answers with a fixed event list and a settable status. With a 200 answer, the reporter fetches
 * its filter from the statistics base URL in the application metadata, keeps only events whose
 * type is listed, and stores the list in its preferences. With a 500 answer or no URL, every event
 * passes and nothing is stored. The server answers on its own threads, so waitFor polls while
 * idling the main looper.
 */
package apdu.describe

import android.os.Bundle
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class EventReporterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val paths = mutableListOf<String>()
    private var status = 200
    /**
     * Port 0 lets the system pick a free port; baseUrl reads the chosen port back after start().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            // The answer allows only ERROR and MIGRATION, so SimpleEvent is expected to be dropped
            // once the filter applies.
            val body = """{"events": ["ERROR", "MIGRATION"]}""".toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}/statistics/"

    @After
    fun stop() = server.stop(0)

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after ten seconds without failing; the assertions that follow then show what
        // went wrong.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun fetchesTheServersEventFilterStoresItAndFiltersEvents() {
        // The reporter reads its base URL from the application metadata under
        // DeviceInfo.BASE_URL_KEY.
        app.applicationInfo.metaData = Bundle().apply { putString(DeviceInfo.BASE_URL_KEY, baseUrl) }
        val reporter = EventReporter(app, "sender-1")
        val error = ErrorEvent(null)
        val simple = SimpleEvent()
        // convert returns null for a filtered-out event, so this waits until the fetched filter is
        // in effect.
        waitFor { reporter.convert(simple) == null }
        // Exactly one request is expected, to a path under /statistics/ that ends with the sender
        // id and a slash.
        assertTrue(paths.single(), paths.single().startsWith("/statistics/") && paths.single().endsWith("sender-1/"))
        assertSame(error, reporter.convert(error))
        assertNull(reporter.convert(null))
        // filter drops SimpleEvent, null and NegativeOneEvent and keeps only the ErrorEvent
        // instance.
        assertEquals(listOf(error), reporter.filter(listOf(simple, error, null, NegativeOneEvent())))
        // the filter is kept for the next start
        val stored = PreferencesProvider.sharedPreferences(app).all.values.single()
        assertEquals(setOf("ERROR", "MIGRATION"), stored)
    }

    @Test
    fun withoutAnAnswerEveryEventTypePasses() {
        status = 500
        val preferences = app.getSharedPreferences("events-test", 0)
        // The last argument, Runnable::run, runs the fetch on the calling thread instead of
        // handing it off.
        val reporter = EventReporter(app, "sender-2", preferences, DefaultSyncSettings(), baseUrl + "filter", Runnable::run)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, paths.size)
        assertTrue(preferences.all.isEmpty())
        // With no filter fetched, each event type comes back from convert as the same instance.
        for (event in listOf(SimpleEvent(), EmptyEvent(), ErrorEvent(null), KeyCountEvent(2), NegativeOneEvent())) {
            assertSame(event, reporter.convert(event))
        }
        // no endpoint, no fetch
        EventReporter(app, "sender-3", preferences, DefaultSyncSettings(), null, Runnable::run)
        assertEquals(1, paths.size)
    }
}
