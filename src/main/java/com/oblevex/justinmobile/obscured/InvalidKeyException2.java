package com.oblevex.justinmobile.obscured;

/** The mobile key lacks what the exchange needs. */
public class InvalidKeyException2 extends Exception {

    public InvalidKeyException2(String message) {
        super(message);
    }
}
