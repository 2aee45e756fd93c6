package com.oblevex.justinmobile.obscured;

/** The lock speaks a stack version that the command does not support. */
public class UnknownStackVersionException extends Exception {

    public UnknownStackVersionException(String version) {
        super("Unknown stack version " + version);
    }
}
