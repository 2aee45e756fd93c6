package com.oblevex.justinmobile.obscured;

/** What the stack asks of its command: the stack versions it speaks, and where errors and the end go. */
public interface StackListener {

    String[] getSupportedStackVersions();

    void setErrorCode(int errorCode);

    void deliverResult();
}
