package com.lanlazo.camera;

/**
 * Stand-in for the device's camera (a device, not rebuilt): it hands the capture screens the picture it
 * has been given, as the JPEG a camera's still capture returns. A run or a test gives it what the
 * camera sees with {@link #setFrame}; until then it sees nothing.
 */
public final class DeviceCamera {

    private static byte[] frame;

    private DeviceCamera() {
    }

    /** What the camera sees from now on: a JPEG picture, or null for nothing. */
    public static synchronized void setFrame(byte[] jpeg) {
        frame = jpeg;
    }

    /** @return the picture the camera takes now, or null while it sees nothing */
    public static synchronized byte[] takePicture() {
        return frame == null ? null : frame.clone();
    }
}
