package com.oblevex.justinmobile.obscured;

import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/** Receives the end of a command: the lock's answer, or the error and whether a retry is allowed. */
public interface ResultCallback {

    void onResult(StackResponse response);

    void onResult(JustinException exception, boolean retryAllowed);
}
