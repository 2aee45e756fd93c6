/*
 * Holds the outcome of analysing one capture frame: boolean check results, an integer error code
 * and a passive-liveness mode. Either every check is passed in at once, or only an error code is
 * given. Callers then ask whether the frame is good, spoofed or unverified. The set method copies
 * every field from another result, so a single instance can be refreshed in place.
 */
package com.lanlazo.facialcapture.science.api.events;

public class FacialCaptureAnalyzerResult {

    private boolean isDeviceUpright;
    private boolean isFaceFound;
    private boolean isBlinkDetected;
    private boolean isLightingUniform;
    private boolean isFaceDistanceGood;
    private boolean isFaceTooFarAway;
    private boolean isFaceTooClose;
    private boolean isSharpnessGood;
    private boolean isQualityGood;

    /**
     * 0 means a good frame, 100 unverified and 101 liveness spoof, as read by isFrameGood,
     * isFrameUnverified and isFrameLivenessSpoof; it defaults to 0.
     */
    private int errorCode;
    private boolean eyesOpen;

    public static int MODE_PASSIVE_LIVENESS_RUNNING = 0;
    public static int MODE_PASSIVE_LIVENESS_DETECTED = 1;
    public static int MODE_PASSIVE_LIVENESS_NOT_DETECTED = 2;
    /**
     * Holds one of the three MODE values; the liveness queries compare it against
     * MODE_PASSIVE_LIVENESS_DETECTED or MODE_PASSIVE_LIVENESS_RUNNING.
     */
    private int passiveLiveness;

    /**
     * errorCode is not a parameter and stays 0 here, so a result built this way reports
     * isFrameGood true until setErrorCode changes it.
     */
    public FacialCaptureAnalyzerResult(boolean isDeviceUpright,
                                       boolean isFaceFound,
                                       boolean isBlinkDetected,
                                       boolean isLightingUniform,
                                       boolean isFaceDistanceGood,
                                       boolean isFaceTooFarAway,
                                       boolean isFaceTooClose,
                                       boolean isSharpnessGood,
                                       boolean isQualityGood,
                                       boolean eyesOpen,
                                       int passiveLiveness) {
        this.isDeviceUpright = isDeviceUpright;
        this.isFaceFound = isFaceFound;
        this.isBlinkDetected = isBlinkDetected;
        this.isLightingUniform = isLightingUniform;
        this.isFaceDistanceGood = isFaceDistanceGood;
        this.isFaceTooFarAway = isFaceTooFarAway;
        this.isFaceTooClose = isFaceTooClose;
        this.isSharpnessGood = isSharpnessGood;
        this.isQualityGood = isQualityGood;
        this.eyesOpen = eyesOpen;
        this.passiveLiveness = passiveLiveness;
    }

    /**
     * All booleans stay false and passiveLiveness stays 0, which equals
     * MODE_PASSIVE_LIVENESS_RUNNING. For example, new FacialCaptureAnalyzerResult(101) gives
     * isFrameLivenessSpoof true, isFrameGood false, isFaceFound false and isRunningPassiveLiveness
     * true.
     */
    public FacialCaptureAnalyzerResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isDeviceUpright() {
        return isDeviceUpright;
    }

    public boolean isFaceFound() {
        return isFaceFound;
    }

    public boolean isBlinkDetected() {
        return isBlinkDetected;
    }

    /**
     * Returns true only for mode 1. Modes 0 and 2 both return false, so isRunningPassiveLiveness
     * is needed to tell "still running" from "not detected".
     */
    public boolean isLivenessDetected() {
        return MODE_PASSIVE_LIVENESS_DETECTED == passiveLiveness;
    }

    public boolean isLightingUniform() {
        return isLightingUniform;
    }

    public boolean isFaceDistanceGood() {
        return isFaceDistanceGood;
    }

    public boolean isFaceTooFarAway() {
        return isFaceTooFarAway;
    }

    public boolean isFaceTooClose() {
        return isFaceTooClose;
    }

    public boolean isSharpnessGood() {
        return isSharpnessGood;
    }

    public boolean isQualityGood() {
        return isQualityGood;
    }

    public boolean isRunningPassiveLiveness() {
        return MODE_PASSIVE_LIVENESS_RUNNING == passiveLiveness;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setEyesOpen(boolean eyesOpen) {
        this.eyesOpen = eyesOpen;
    }

    public boolean getEyesOpen() {
        return  eyesOpen;
    }

    /**
     * Looks only at errorCode and ignores the boolean checks. A frame with isFaceFound false still
     * counts as good if errorCode is 0.
     */
    public boolean isFrameGood() {
        return errorCode == 0;
    }

    public boolean isFrameLivenessSpoof() {
        return errorCode == 101;
    }

    public boolean isFrameUnverified() {
        return errorCode == 100;
    }

    /**
     * Copies every field, errorCode and passiveLiveness included, so this object ends up matching
     * the source in every queried value. A null argument throws NullPointerException on the first
     * field read.
     */
    public void set(FacialCaptureAnalyzerResult result) {
        this.isDeviceUpright = result.isDeviceUpright;
        this.isFaceFound = result.isFaceFound;
        this.isBlinkDetected = result.isBlinkDetected;
        this.isLightingUniform = result.isLightingUniform;
        this.isFaceDistanceGood = result.isFaceDistanceGood;
        this.isFaceTooFarAway = result.isFaceTooFarAway;
        this.isFaceTooClose = result.isFaceTooClose;
        this.isSharpnessGood = result.isSharpnessGood;
        this.isQualityGood = result.isQualityGood;
        this.errorCode = result.errorCode;
        this.eyesOpen = result.eyesOpen;
        this.passiveLiveness = result.passiveLiveness;
    }

}
