/*
 * A single-method callback used to report that setup has completed.
 */
package apdu.describe

interface SetupListener {
    fun onSetupComplete()
}
