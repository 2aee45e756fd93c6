package com.telmerex.mobile.sdk.keyref;

/** The 16-byte reference a reader names a file's key set by. */
public class FileKeyRef {

    private final byte[] ref;

    /**
     * The copy is taken both here and in toBytes, so the stored reference is never shared.
     */
    public FileKeyRef(byte[] ref) {
        this.ref = ref.clone();
    }

    public byte[] toBytes() {
        return ref.clone();
    }
}
