package com.oblevex.justinmobile.obscured;

/** An exchange the stack cannot go on with. */
public class StackException extends Exception {

    public StackException(String message) {
        super(message);
    }
}
