/*
 * Package-private three-letter string codes used as keys for per-frame capture checks (face found,
 * blink, upright, lighting, sharpness, spoof, passive liveness, quality, distance, tracking) and
 * for final measurements (lighting, sharpness, eye distance, global quality). All sixteen codes
 * are distinct, so any one can serve as a map key without colliding.
 */
package com.lanlazo.facialcapture.science.analyzer;

class FacialCaptureUxpConstants {

    static final String KEY_FACIALCAPTURE_FACE_FOUND = "FEF";
    static final String KEY_FACIALCAPTURE_BLINK = "FEB";
    static final String KEY_FACIALCAPTURE_DEVICE_UPRIGHT = "FEU";
    static final String KEY_FACIALCAPTURE_UNIFORM_LIGHTING_FAIL = "FEL";
    static final String KEY_FACIALCAPTURE_SHARPNESS_FAIL = "FES";
    static final String KEY_FACIALCAPTURE_SPOOF_DETECTED = "FSD";
    static final String KEY_FACIALCAPTURE_PASSIVE_LIVENESS = "FSL";
    static final String KEY_FACIALCAPTURE_QUALITY_FAIL = "FEQ";

    /**
     * Three distance states (too far, too close, good) each get their own code rather than sharing
     * one key with a value.
     */
    static final String KEY_FACIALCAPTURE_FACE_TOO_FAR_AWAY = "FEH";
    static final String KEY_FACIALCAPTURE_FACE_TOO_CLOSE = "FEJ";
    static final String KEY_FACIALCAPTURE_FACE_DISTANCE_GOOD = "FEI";
    static final String KEY_FACIALCAPTURE_FACE_TRACKING = "FET";

    // Final data
    static final String KEY_FACIALCAPTURE_FINAL_UNIFORM_LIGHTING = "FFL";
    static final String KEY_FACIALCAPTURE_FINAL_SHARPNESS = "FFS";
    static final String KEY_FACIALCAPTURE_FINAL_EYE_DISTANCE = "FFD";
    static final String KEY_FACIALCAPTURE_FINAL_GLOBAL_QUALITY = "FFQ";
}
