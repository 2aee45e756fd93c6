package apdu.describe

/** The old storage, the source of a migration. */
class LegacyStorage(store: ContextStore) : Storage by PreferencesStore(store.preferences)
