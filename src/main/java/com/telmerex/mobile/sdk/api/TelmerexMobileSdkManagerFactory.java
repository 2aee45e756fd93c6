/*
 * Exposes the manager from the public API package by delegating to
 * TelmerexMobileSdkManagerImpl.getInstance and passing on its checked exception.
 */
package com.telmerex.mobile.sdk.api;

import android.content.Context;

import com.telmerex.mobile.sdk.TelmerexMobileSdkManagerImpl;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;

/** Hands out the SDK's single manager. */
public final class TelmerexMobileSdkManagerFactory {

    /**
     * Private, so the class is never instantiated.
     */
    private TelmerexMobileSdkManagerFactory() {
    }

    public static TelmerexMobileSdkManager getInstance(Context context) throws TelmerexMobileSdkException {
        return TelmerexMobileSdkManagerImpl.getInstance(context);
    }
}
