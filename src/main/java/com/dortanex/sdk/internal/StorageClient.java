package com.dortanex.sdk.internal;

/**
 * The SDK's key-value store; secure entries are encrypted.
 */
public interface StorageClient {
    <T> T get(String key, Class<T> dtoClass);

    boolean save(String key, Object value);

    /**
     * Like save, but the stored entry is encrypted.
     */
    boolean saveSecure(String key, Object value);

    boolean delete(String key);

    boolean exists(String key);

    void reset();
}
