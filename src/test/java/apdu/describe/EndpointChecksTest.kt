/*
 * Robolectric tests of the checks made before keys are used. EndpointStateChecker passes an
 * endpoint that expires later and raises ENDPOINT_ERROR for a missing or expired one.
 * MigrationChecker reports NOT_REQUIRED when its old and new entries coincide, and MigrationPolicy
 * copies the legacy ContextStore preferences into a target store only when some exist.
 * LegacyDeviceCheck is expected to hold at API 23 and not for a Google manufacturer and brand.
 */
package apdu.describe

import android.content.Context
import android.os.Build
import org.robolectric.RuntimeEnvironment
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class EndpointChecksTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun endpointStateCheckerRefusesAMissingOrExpiredEndpoint() {
        // One hour ahead of now, so the endpoint is still valid when it is checked.
        val inAnHour = Date(System.currentTimeMillis() + 3_600_000)
        assertEquals(EndpointCheck.Result.VALID, EndpointStateChecker(MobileKeysImpl(EndpointInfo(true, inAnHour), emptyList())).checkEndpointState())
        // A null endpoint and one that expired a second ago must fail the same way, with the same
        // error code.
        for (endpoint in listOf(null, EndpointInfo(true, Date(System.currentTimeMillis() - 1000)))) {
            val e = assertThrows(ApiException::class.java) { EndpointStateChecker(MobileKeysImpl(endpoint, emptyList())).checkEndpointState() }
            assertEquals(InternalErrorCode.ENDPOINT_ERROR, e.errorCode)
        }
    }

    @Test
    fun migrationCheckerAndPolicy() {
        // the preference names are hidden strings, not decoded (empty): the old and the new entry are then the
        // same entry, which cannot be present and missing at once
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putString("", "old").commit()
        // With that entry written, no migration is reported.
        assertEquals(EndpointCheck.State.NOT_REQUIRED, MigrationChecker(app).getMigrationState())

        val checker = MigrationChecker(app)
        val target = app.getSharedPreferences("migration-target", Context.MODE_PRIVATE)
        // Nothing has been written to ContextStore's preferences yet, so migrate returns false.
        assertFalse(MigrationPolicy.migrate(checker.createLegacyStorage(), checker.createPreferencesStorage(target), target))
        // The legacy entries: a string and an int, so that both value types are checked on the way
        // across.
        ContextStore(app).preferences.edit().putString("endpoint", "e-1").putInt("version", 3).commit()
        assertTrue(MigrationPolicy.migrate(checker.createLegacyStorage(), checker.createPreferencesStorage(target), target))
        // The target holds exactly the two legacy entries, and each keeps its type.
        assertEquals(mapOf("endpoint" to "e-1", "version" to 3), target.all)
    }

    @Test
    fun legacyDeviceCheckHoldsOnlyBelowApi24() {
        // the manufacturer name is a hidden string, not decoded: empty
        ShadowBuild.setManufacturer("")
        // The check is false before the API level is lowered.
        assertFalse(LegacyDeviceCheck())
        // SDK_INT is a final static field, so it is set through reflection; the finally block puts
        // 35 back so that later tests see that level again.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 23)
        try {
            assertTrue(LegacyDeviceCheck())
            ShadowBuild.setManufacturer("Google")
            ShadowBuild.setBrand("google")
            // At API 23, a Google manufacturer and brand are enough to make the check false.
            assertFalse(LegacyDeviceCheck())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
