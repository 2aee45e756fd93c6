package apdu.describe

/** The old storage, the source of a migration. */
class MigrationStep(store: ContextStore) : Storage by PreferencesStore(store.preferences)
