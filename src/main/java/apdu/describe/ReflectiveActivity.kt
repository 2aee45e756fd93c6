/*
 * Presents a given Context as an Activity and, once setup completes, looks up a static method by
 * names from CipherRegistry and invokes it with the application context.
 */
package apdu.describe

import android.app.Activity
import android.content.Context
import java.lang.reflect.InvocationTargetException

class ReflectiveActivity(private val context: Context) : Activity(), SetupListener {

    override fun getApplicationContext() = context

    override fun onSetupComplete() {
        val appContext = applicationContext.applicationContext
        val className = CipherRegistry.transformWithTable("", '\u00c4', '\u00bd', '\u0001')
        val methodName = CipherRegistry.transformWithChars("", '\u00c7', '\u0005')
        val parameterClassName = CipherRegistry.transformWithTable("", '\u00db', 'W', '\u0001')
        val method = Class.forName(className)
            .getMethod(methodName, Class.forName(parameterClassName))
        try {
            method.invoke(null, appContext)
        } catch (e: InvocationTargetException) {
            // Rethrows the invoked method's own exception instead of the reflection wrapper; a
            // null cause raises NullPointerException.
            throw e.cause!!
        }
    }
}
