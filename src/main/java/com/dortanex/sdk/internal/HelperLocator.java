/*
 * Keeps the SDK store and the key vault in static fields so that any code can reach them; both
 * accessors give null until setup has run.
 */
package com.dortanex.sdk.internal;

/**
 * Holds the stores that Dortanex.setup creates.
 */
public class HelperLocator {
    private static StorageClient storage;
    private static KeyStorageHelper keyStorage;

    /**
     * Sets both stores at once; a second call replaces the two of them.
     */
    public static void setup(StorageClient storage, KeyStorageHelper keyStorage) {
        HelperLocator.storage = storage;
        HelperLocator.keyStorage = keyStorage;
    }

    public static StorageClient storage() {
        return storage;
    }

    public static KeyStorageHelper keyStorage() {
        return keyStorage;
    }
}
