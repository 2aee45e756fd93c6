package com.qualevik.sdk.face;

/**
 * Camera helpers.
 */
public final class CameraTools {

    private CameraTools() {
    }

    /**
     * Snaps a rotation in degrees to the nearest device orientation.
     *
     * @param rotationDegrees Rotation of the device in degrees, any value.
     * @return 0, 90, 180 or 270.
     */
    public static int getDeviceOrientation(int rotationDegrees) {
        // Examples: 44 gives 0, 46 gives 90, 135 gives 180, -90 gives 270 and 405 gives 90.
        return Math.floorMod(Math.round(rotationDegrees / 90f) * 90, 360);
    }
}
