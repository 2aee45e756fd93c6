package com.telmerex.mobile.sdk.api.types;

/** How an LC message travels between device and reader: protected with the file keys, or plain. */
public enum LcMessageMode {
    /**
     * Protected with the file keys, as opposed to PLAIN.
     */
    ENCRYPTED_MACED_FILE_KEYS,
    PLAIN
}
