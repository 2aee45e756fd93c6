package com.telmerex.mobile.sdk.aj;

/** How an LC message is protected on the link to the reader. */
public enum MessageMode {
    ENCRYPTED_MACED_FILE_KEYS,
    PLAIN
}
