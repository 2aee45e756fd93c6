package apdu.describe

/** Told by the Bluetooth roles what happens to the key operations. */
interface KeyModeListener {
    /** A key operation with a lock started. */
    fun onStart()

    fun onStop()

    fun onDualModeNfcRefresh()

    fun onScanStopped()

    /** NFC was switched on or off. */
    fun onNfcChanged()
}
