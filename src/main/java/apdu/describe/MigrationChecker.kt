/*
 * Reports whether stored data must be moved from legacy storage into a private shared preferences
 * file, and performs the move when it must. getMigrationState opens that file and checks the
 * condition. When the check passes, it asks MigrationPolicy to migrate from a LegacyStorage over
 * ContextStore into a PreferencesStore over the same preferences, and maps the boolean result to
 * MIGRATED or MIGRATION_FAILED. Otherwise it reports NOT_REQUIRED.
 */
package apdu.describe

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationChecker(private val context: Context) : EndpointCheck {

    private val log: Logger = LoggerFactory.getLogger(MigrationChecker::class.java)!!

    private fun getPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(
                    StringDecoder.decode("", '&', '\u0003'), Context.MODE_PRIVATE)

    // only on API 23+, when the old entry is present and the new one is still missing
    private fun needsMigration(preferences: SharedPreferences): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) false
        else preferences.getString(StringDecoder.decode("", '\n', '\u0000'), null) != null
                && preferences.getString(StringDecoder.decodeWithKey("", '"', 'F', '\u0001'), null) == null

    /**
     * Each call builds a new storage object, so no instance is shared between migrations.
     */
    fun createLegacyStorage(): Storage = LegacyStorage(ContextStore(context))

    fun createPreferencesStorage(preferences: SharedPreferences): Storage = PreferencesStore(preferences)

    override fun getMigrationState(): EndpointCheck.State = getPreferences(context).run {
        if (needsMigration(this)) {
            if (MigrationPolicy.migrate(
                    createLegacyStorage(), createPreferencesStorage(this), this)) {
                EndpointCheck.State.MIGRATED
            } else {
                EndpointCheck.State.MIGRATION_FAILED
            }
        } else {
            EndpointCheck.State.NOT_REQUIRED
        }
    }
}
