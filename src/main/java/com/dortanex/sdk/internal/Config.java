/*
 * Hands out the shared network client after binding a Transaction to it, so callers chain a call
 * such as withTransaction(type) straight into a request. A new Transaction is built from the
 * credentials manager's account id. When a transaction id is supplied, the new Transaction is also
 * kept in a static map that every Config shares, so a later call with only that id gets the same
 * Transaction back.
 */
package com.dortanex.sdk.internal;

import com.dortanex.sdk.CredentialsManager;

import java.util.HashMap;

/**
 * Transaction configuration builder class
 */
public class Config {
    /**
     * Shared by every Config instance and keyed by the caller's transaction id. Entries are added
     * or replaced here but never removed.
     */
    private static final HashMap<String, Transaction> TRANSACTION_CACHE = new HashMap<String, Transaction>();

    private final NetworkClient client;
    private final CredentialsManager credentialsManager;

    Config(NetworkClient client, final CredentialsManager credentialsManager) {
        this.credentialsManager = credentialsManager;
        this.client = client;
    }

    public NetworkClient withTransaction(Transaction.Type type) {
        return withTransaction(type, null);
    }

    public NetworkClient withTransaction(String transactionId) {
        return withTransaction(null, transactionId);
    }

    /**
     * A null type means lookup only, and an id that is not cached sets a null transaction on the
     * client. A non-null type always builds a fresh Transaction, which replaces any cached entry
     * under the same id.
     */
    public NetworkClient withTransaction(Transaction.Type type, String transactionId) {
        Transaction transaction = null;
        if (type == null) {
            // Get existing transaction by id
            transaction = TRANSACTION_CACHE.get(transactionId);
        } else {
            // Create new transaction using account id
            String accountId = this.credentialsManager != null ? this.credentialsManager.getAccountId() : null;
            transaction = new Transaction(type, accountId);
            if (Utils.notEmpty(transactionId)) {
                // Cache transaction using provided id
                TRANSACTION_CACHE.put(transactionId, transaction);
            }
        }
        // Every Config from NetworkHelper.getInstance wraps the same static client, so this
        // replaces whatever transaction an earlier call set. Bind the transaction right before
        // making the request.
        this.client.setTransaction(transaction);
        return this.client;
    }

    public NetworkClient withTransaction(Transaction transaction) {
        this.client.setTransaction(transaction);
        return this.client;
    }
}
