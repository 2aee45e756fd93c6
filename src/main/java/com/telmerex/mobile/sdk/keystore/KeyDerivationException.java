package com.telmerex.mobile.sdk.keystore;

/** The key a file's stored data is protected with can't be derived from its key set. */
public class KeyDerivationException extends Exception {

    /**
     * The cause carries the crypto or key failure that stopped the derivation.
     */
    public KeyDerivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
