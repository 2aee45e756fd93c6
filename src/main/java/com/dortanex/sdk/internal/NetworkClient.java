/*
 * Abstracts the HTTP verbs, each returning the response parsed into the requested class, and the
 * Transaction the client attaches to its requests.
 */
package com.dortanex.sdk.internal;

/**
 * Interface that defines the basic network operations.
 */
public interface NetworkClient {
    <T> T post(String url, Object params, Class<T> clazz);

    <T> T put(String url, Object params, Class<T> clazz);

    <T> T delete(String url, Class<T> clazz);

    <T> T get(String url, Class<T> clazz);

    void setTransaction(Transaction transaction);

    Transaction getTransaction();
}
