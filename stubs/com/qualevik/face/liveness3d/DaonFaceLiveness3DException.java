package com.qualevik.face.liveness3d;

/**
 * Stand-in for the error of the native 3D face liveness engine (see {@link DaonFaceLiveness3D}).
 */
public class DaonFaceLiveness3DException extends Exception {

    private final int errorCode;

    public DaonFaceLiveness3DException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
