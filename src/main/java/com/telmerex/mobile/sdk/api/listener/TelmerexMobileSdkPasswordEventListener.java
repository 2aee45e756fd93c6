package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.RfInterface;

/** A reader asks for a password, answered with sendPassword. */
public interface TelmerexMobileSdkPasswordEventListener extends TelmerexMobileSdkBaseEventListener {

    /**
     * The data is the reader's request; send the answer with sendPassword.
     */
    void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface);
}
