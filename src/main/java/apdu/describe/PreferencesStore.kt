/*
 * Reads every entry of one SharedPreferences and writes a map back in a single commit.
 * MigrationPolicy copies entries from one store to another this way.
 */
package apdu.describe

import android.content.SharedPreferences

/** A [Storage] in shared preferences. */
class PreferencesStore(private val preferences: SharedPreferences) : Storage {
    override fun read(): Map<String, *> = preferences.all

    override fun write(entries: Map<String, *>): Boolean {
        val editor = preferences.edit()
        for ((key, value) in entries) {
            // Null values and values of any other type match no branch and are skipped silently,
            // so commit can still return true. A set is stored unchecked, as if its elements were
            // strings.
            @Suppress("UNCHECKED_CAST")
            when (value) {
                is String -> editor.putString(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Set<*> -> editor.putStringSet(key, value as Set<String>)
            }
        }
        return editor.commit()
    }
}
