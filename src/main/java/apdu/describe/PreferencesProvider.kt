/*
 * Opens a private preferences file named after this object's class name, so renaming the class
 * opens a different file.
 */
package apdu.describe

import android.content.Context
import android.content.SharedPreferences

/** The SDK's own preferences. */
object PreferencesProvider {
    fun sharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PreferencesProvider::class.java.name, Context.MODE_PRIVATE)
}
