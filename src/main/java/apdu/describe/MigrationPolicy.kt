package apdu.describe

import android.content.SharedPreferences

/** Copies the old storage's entries to the new one. */
object MigrationPolicy {
    /** True when there was something to copy and all of it now stands in [preferences]. */
    fun migrate(from: Storage, to: Storage, preferences: SharedPreferences): Boolean {
        val entries = from.read()
        // Nothing to copy gives false without writing; the last check finds entries the write
        // skipped, but compares keys only, not values.
        return entries.isNotEmpty() && to.write(entries) && preferences.all.keys.containsAll(entries.keys)
    }
}
