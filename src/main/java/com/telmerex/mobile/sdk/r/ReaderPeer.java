package com.telmerex.mobile.sdk.r;

import com.telmerex.mobile.sdk.aj.MessageMode;

/** The reader's side of a link: what the device sends to a connected reader. */
public interface ReaderPeer {

    /**
     * An LC message for the reader, sent in the given mode.
     */
    void onLcMessage(byte[] message, MessageMode mode);

    /**
     * The password the reader receives next.
     */
    void onPassword(byte[] password);
}
