package com.qualevik.sdk.face;

/**
 * Keys of the analyzer settings bundle.
 */
public final class Config {

    /**
     * Holds only keys. A key missing from the bundle reads as the Bundle default for its type, 0
     * or false, unless the reader passes another default.
     */
    private Config() {
    }

    /** Wall time in ms between a positioned face and the start of tracking (int). */
    public static final String L3D_START_DELAY = "liveness3d.start.delay";
    /** Length in ms of the tracking window, in frame time (int). */
    public static final String L3D_DURATION_MAX = "liveness3d.duration.max";
    /** Quality asked of the liveness template (int). */
    public static final String L3D_TEMPLATE_QUALITY = "liveness3d.template.quality";
    /** Frames in a row with a face that the template needs (int). */
    public static final String L3D_TEMPLATE_CONTINUITY = "liveness3d.template.continuity";
    /** Whether a liveness template is created (boolean). */
    public static final String L3D_TEMPLATE = "liveness3d.template";
    /** Whether spoofs are detected by another analyzer (boolean). */
    public static final String L3D_SPOOF_EXT_DETECTION = "liveness3d.spoof.ext.detection";
    /** Whether losing the tracked face ends the capture (boolean). */
    public static final String L3D_SPOOF_FACE_CONTINUITY = "liveness3d.spoof.face.continuity";
}
