package com.oblevex.justinmobile.sdk.common;

/** Stand-in for the JustIN mobile SDK's op results (outside code): the group of a lock's status byte. */
public final class OpResult {

    public enum Group { ACCEPTED, REJECTED, FAILED }

    private OpResult() {
    }

    public static Group getGroup(byte status) {
        switch (status) {
            case 2:
                return Group.ACCEPTED;
            case 3:
                return Group.REJECTED;
            default:
                return Group.FAILED;
        }
    }
}
