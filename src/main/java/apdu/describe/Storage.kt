package apdu.describe

/** Where the SDK keeps its entries, as a migration copies them. */
interface Storage {
    /**
     * Empty when nothing is stored, which MigrationPolicy treats as nothing to copy.
     */
    fun read(): Map<String, *>

    /** Writes the entries; true once they are stored. */
    fun write(entries: Map<String, *>): Boolean
}
