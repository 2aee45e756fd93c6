package com.telmerex.mobile.sdk.transport;

import com.telmerex.mobile.sdk.as.SdkFailure;

/** The store refused to change or tell a transport's modes, for the store's failure. */
public class TransportException extends Exception {

    public TransportException(SdkFailure failure) {
        // The store's failure description becomes the message; the failure object is not kept.
        super(failure.getDescription());
    }
}
