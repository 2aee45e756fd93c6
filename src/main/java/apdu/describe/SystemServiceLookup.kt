package apdu.describe

import android.content.Context

class SystemServiceLookup(
        private val context: Context
) : (String) -> Any? {
    override fun invoke(p1: String): Any? {
        return context.getSystemService(p1)
    }
}
