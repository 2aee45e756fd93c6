package com.oblevex.justinmobile.obscured;

/** The mobile key lacks what the exchange needs. */
public class InvalidKeyException extends Exception {

    public InvalidKeyException(String message) {
        super(message);
    }
}
