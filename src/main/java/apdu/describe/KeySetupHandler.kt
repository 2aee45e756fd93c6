package apdu.describe

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

/** Keeps the key for the authenticated key exchange once its setup is complete. */
object KeySetupHandler {
    /**
     * Null until [setup] runs; a later setup replaces the key.
     */
    @Volatile
    var akeKey: SetupAkeKey? = null
        private set

    fun setup(key: SetupAkeKey) {
        akeKey = key
    }
}
