/*
 * Creates a migration event carrying the given list of performed migrations as its single
 * parameter.
 */
package apdu.describe

class MigrationEvent(performedMigrations: List<String>) : ParameterizedEvent(Event.EventType.MIGRATION,
        StringDecoder.decode("", '\u0015', '\u0002') to performedMigrations) {

    companion object {
        @JvmField
        val PERFORMED_MIGRATIONS_KEY: String =
            StringDecoder.decode("", 'e', '\u0003')
    }
}
