/*
 * Public parameter-name keys and result labels, plus package-private integer bounds and defaults
 * for each numeric parameter. Each parameter key's string value is identical to its field name.
 */
package com.lanlazo.facialcapture.science.api.params;

public class FacialCaptureApi {

    // Keys
    public static final String FacialCaptureLicenseKey = "FacialCaptureLicenseKey";
    @Deprecated public static final String BlinkThreshold = "BlinkThreshold";

    /**
     * Bounded by CAPTURE_EYES_OPEN_MIN/MAX (0 to 1) with default 1, so it is used as a flag.
     */
    public static final String CaptureEyesOpen = "CaptureEyesOpen";

    public static final String LightingMinThreshold = "LightingMinThreshold";
    public static final String SharpnessMinThreshold = "SharpnessMinThreshold";
    public static final String EyeMaxDistance = "EyeMaxDistance";
    public static final String EyeMinDistance = "EyeMinDistance";

    // Results
    public static final String RESULT_UNVERIFIED = "Unverified";
    /**
     * These labels are plain strings, so callers compare them by value against results.
     */
    public static final String RESULT_UNVERIFIED_STILL = "UnverifiedStillCamera";
    public static final String RESULT_SPOOF_DETECTED = "SpoofDetected";

    // Defaults
    static final String DEFAULT_LICENSE_KEY = "";
    /**
     * Each numeric setting has a MIN, MAX and DEFAULT triple, and every default lies within its
     * range. BlinkThreshold keeps a range even though its key is deprecated. For example, eye
     * distance defaults of 150 (min) and 360 (max) both fall within 0 to 1000, and the min default
     * stays below the max default.
     */
    static final int BLINK_THRESHOLD_MIN = 0;
    static final int BLINK_THRESHOLD_MAX = 1000;
    static final int BLINK_THRESHOLD_DEFAULT = 400;
    static final int LIGHTING_MIN_THRESHOLD_MIN = 0;
    static final int LIGHTING_MIN_THRESHOLD_MAX = 1000;
    static final int LIGHTING_MIN_THRESHOLD_DEFAULT = 500;
    static final int SHARPNESS_MIN_THRESHOLD_MIN = 0;
    static final int SHARPNESS_MIN_THRESHOLD_MAX = 1000;
    static final int SHARPNESS_MIN_THRESHOLD_DEFAULT = 200;
    static final int CAPTURE_EYES_OPEN_MIN = 0;
    static final int CAPTURE_EYES_OPEN_MAX = 1;
    static final int CAPTURE_EYES_OPEN_DEFAULT = 1;
    static final int EYE_MIN_DISTANCE_MIN = 0;
    static final int EYE_MIN_DISTANCE_MAX = 1000;
    static final int EYE_MIN_DISTANCE_DEFAULT = 150;
    static final int EYE_MAX_DISTANCE_MIN = 0;
    static final int EYE_MAX_DISTANCE_MAX = 1000;
    static final int EYE_MAX_DISTANCE_DEFAULT = 360;

}
