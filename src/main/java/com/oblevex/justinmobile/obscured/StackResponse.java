package com.oblevex.justinmobile.obscured;

/** The lock's answer at the end of an exchange: its first byte is the status, if there is one. */
public class StackResponse {

    private final byte[] raw;

    public StackResponse(byte[] raw) {
        this.raw = raw;
    }

    public Byte getStatus() {
        return raw == null || raw.length == 0 ? null : raw[0];
    }
}
