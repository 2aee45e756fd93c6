package com.dortanex.sdk;

/**
 * Gives the network layer the stored session: account, device and auth token.
 */
public interface CredentialsManager {
    void clearCredentials();

    String getAccountId();

    String getAuthToken();

    String getDeviceId();

    /**
     * Stores a new token for later getAuthToken calls.
     */
    void updateAuthToken(String authToken);
}
