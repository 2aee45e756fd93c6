package com.oblevex.justinmobile.sdk.model;

/** Stand-in for the JustIN mobile SDK's opening result (outside code): the lock's op result, 2 opened, 3 rejected. */
public class Result {

    private final int opResult;

    public Result(int opResult) {
        this.opResult = opResult;
    }

    public int getOpResult() {
        return opResult;
    }
}
