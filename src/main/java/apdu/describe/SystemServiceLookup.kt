/*
 * Looks up an Android system service by name through the wrapped Context.
 */
package apdu.describe

import android.content.Context

class SystemServiceLookup(
        private val context: Context
) : (String) -> Any? {
    override fun invoke(name: String): Any? {
        return context.getSystemService(name)
    }
}
