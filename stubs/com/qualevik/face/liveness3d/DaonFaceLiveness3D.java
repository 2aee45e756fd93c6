package com.qualevik.face.liveness3d;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native 3D face liveness engine of the qualevik face SDK (a JNI library that no
 * registry serves). It keeps the engine's calls and judges the RGBA frames it gets by a plain rule: a
 * face is a face-sized region of bright pixels; a capture is live when every collected frame holds a
 * face, the device tilt (from the accelerometer) starts and ends inside the positioning constraints
 * and the face moves across the frames. It needs no model assets.
 * Assessment results: 0 live, 2 too few frames, 3 face lost, 4 start tilt missed, 5 end tilt missed.
 * Error codes: 1 bad frame size, 2 frame smaller than that size, 3 too few frames for a template.
 */
public class DaonFaceLiveness3D {

    private static final int BRIGHT = 128;
    private static final double FACE_MIN = 0.03, FACE_MAX = 0.6, NEAR_MIN = 0.1, NEAR_MAX = 0.4;

    private int rotation;
    private long uprightWidth;
    private long uprightHeight;
    private double startTiltMiddle, startTiltInterval, endTiltMiddle, endTiltInterval;
    private int continuity = 1;
    private double score;
    /** Bright fraction and centre (x, y) of the last preview frame. */
    private double[] preview = new double[3];
    /** Bright fraction, centre (x, y) and tilt of each collected frame. */
    private final List<double[]> frames = new ArrayList<>();

    public DaonFaceLiveness3D(AssetManager assets) {
    }

    public void setNativeRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setUprightFrameWidth(long width) throws DaonFaceLiveness3DException {
        uprightWidth = checkSize(width);
    }

    public void setUprightFrameHeight(long height) throws DaonFaceLiveness3DException {
        uprightHeight = checkSize(height);
    }

    /** Frames are read as RGBA whatever the colour space. */
    public void setNativeColorSpace(int colorSpace) {
    }

    /** The platform changes nothing here. */
    public void setDevicePlatform(int platform) {
    }

    public void setPositioningConstraintStartTiltAngleMiddle(double degrees) {
        startTiltMiddle = degrees;
    }

    public void setPositioningConstraintStartTiltAngleInterval(double degrees) {
        startTiltInterval = degrees;
    }

    public void setPositioningConstraintEndTiltAngleMiddle(double degrees) {
        endTiltMiddle = degrees;
    }

    public void setPositioningConstraintEndTiltAngleInterval(double degrees) {
        endTiltInterval = degrees;
    }

    public void setContinuity(int frames) {
        continuity = Math.max(1, frames);
    }

    public void queryPreviewFrameData(byte[] rgba, long timestamp, int mode) throws DaonFaceLiveness3DException {
        preview = measure(rgba);
    }

    public boolean getPreviewFaceDetectionPass() {
        return hasFace(preview);
    }

    public boolean getPreviewFaceCenteredPass() {
        return Math.abs(preview[1] - 0.5) < 1.0 / 6 && Math.abs(preview[2] - 0.5) < 1.0 / 6;
    }

    /** -1: the face is too small (too far), 1: too large (too near), 0: right. */
    public int getPreviewFaceDistanceFeedback() {
        return preview[0] < NEAR_MIN ? -1 : preview[0] > NEAR_MAX ? 1 : 0;
    }

    public void appendNewFrameData(byte[] rgba, double accX, double accY, double accZ, long timestamp, boolean last)
            throws DaonFaceLiveness3DException {
        double[] frame = measure(rgba);
        // tilt: angle between gravity and the screen's normal, 0 flat and 90 upright
        double tilt = Math.toDegrees(Math.atan2(Math.hypot(accX, accY), accZ));
        frames.add(new double[] {frame[0], frame[1], frame[2], tilt});
    }

    public int doLivenessAssessment() {
        score = 0;
        if (frames.size() < 2) {
            return 2;
        }
        double motion = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (!hasFace(frames.get(i))) {
                return 3;
            }
            if (i > 0) {
                motion += Math.hypot(frames.get(i)[1] - frames.get(i - 1)[1], frames.get(i)[2] - frames.get(i - 1)[2]);
            }
        }
        if (Math.abs(frames.get(0)[3] - startTiltMiddle) > startTiltInterval / 2) {
            return 4;
        }
        if (Math.abs(frames.get(frames.size() - 1)[3] - endTiltMiddle) > endTiltInterval / 2) {
            return 5;
        }
        score = Math.min(1.0, motion / 0.1);
        return 0;
    }

    public double getScoreLiveness() {
        return score;
    }

    /** The template holds the face's size and place in the last frames, each as a byte per quality step. */
    public byte[] createTemplate(int quality) throws DaonFaceLiveness3DException {
        if (frames.size() < continuity) {
            throw new DaonFaceLiveness3DException(3, "Too few frames for a template: " + frames.size() + " of " + continuity);
        }
        int steps = Math.max(1, Math.min(255, quality));
        byte[] template = new byte[continuity * 3];
        for (int i = 0; i < template.length; i++) {
            template[i] = (byte) Math.round(frames.get(frames.size() - continuity + i / 3)[i % 3] * steps);
        }
        return template;
    }

    public void clearFrameData() {
        frames.clear();
        preview = new double[3];
    }

    public void close() {
        clearFrameData();
    }

    private static long checkSize(long size) throws DaonFaceLiveness3DException {
        if (size <= 0) {
            throw new DaonFaceLiveness3DException(1, "Invalid frame size: " + size);
        }
        return size;
    }

    private static boolean hasFace(double[] frame) {
        return frame[0] >= FACE_MIN && frame[0] <= FACE_MAX;
    }

    /** Bright fraction and relative centre of an RGBA frame laid out as the camera gives it. */
    private double[] measure(byte[] rgba) throws DaonFaceLiveness3DException {
        // rotated by 90 or 270 degrees, the camera's rows are the upright frame's columns
        int columns = (int) (rotation == 1 || rotation == 2 ? uprightHeight : uprightWidth);
        int pixels = (int) (uprightWidth * uprightHeight);
        if (rgba == null || rgba.length < pixels * 4) {
            throw new DaonFaceLiveness3DException(2, "Frame smaller than " + uprightWidth + "x" + uprightHeight);
        }
        long bright = 0, sumX = 0, sumY = 0;
        for (int i = 0; i < pixels; i++) {
            int luma = ((rgba[i * 4] & 0xff) * 77 + (rgba[i * 4 + 1] & 0xff) * 150 + (rgba[i * 4 + 2] & 0xff) * 29) >> 8;
            if (luma >= BRIGHT) {
                bright++;
                sumX += i % columns;
                sumY += i / columns;
            }
        }
        if (bright == 0) {
            return new double[3];
        }
        return new double[] {(double) bright / pixels, (double) sumX / bright / columns, (double) sumY / bright / (pixels / columns)};
    }
}
