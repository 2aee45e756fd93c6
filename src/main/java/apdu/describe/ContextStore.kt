package apdu.describe

import android.content.Context
import android.content.SharedPreferences

/** Where the SDK kept its entries before its own preferences: the app's default preferences. */
class ContextStore(context: Context) {
    /**
     * The file name Android's default preferences use: the package name plus "_preferences".
     */
    val preferences: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
