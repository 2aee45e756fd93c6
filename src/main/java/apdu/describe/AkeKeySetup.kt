package apdu.describe

/** The setup of a key for the authenticated key exchange; see [completeSetup]. */
class AkeKeySetup {
    /**
     * An empty companion lets extension functions be called on the class name.
     */
    companion object
}
