package com.veldenia.smma;

/**
 * Stand-in for the state of the native smma face recognizer (see {@link MultiAuthenticator}).
 */
public class FaceRecognizerState {

    private final int faceStatus;
    private final int lightStatus;
    private final int livenessResult;

    FaceRecognizerState(int faceStatus, int lightStatus, int livenessResult) {
        this.faceStatus = faceStatus;
        this.lightStatus = lightStatus;
        this.livenessResult = livenessResult;
    }

    /** 0 a face, 1 none, 3 no frame yet. */
    public int getFaceStatus() {
        return faceStatus;
    }

    /** 0 good, 1 too dark, 2 too bright, 3 no frame yet. */
    public int getLightStatus() {
        return lightStatus;
    }

    /** 0 spoof, 1 live, -1 not decided. */
    public int getLivenessResult() {
        return livenessResult;
    }
}
