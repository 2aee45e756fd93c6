package com.veldenia.smma;

/**
 * Stand-in for the native smma face authenticator of the veldenia SDK (a JNI library that no
 * registry serves). It judges the luminance of the frames it gets: a face is a face-sized region of
 * bright pixels, the light comes from the mean luminance, and after enough frames in a row with a
 * face the capture is live if the frames changed between one another and a spoof if they stayed still.
 */
public class MultiAuthenticator {

    private static final int BRIGHT = 128, STEP = 4;
    private static final double FACE_MIN = 0.03, FACE_MAX = 0.6, MOTION_MIN = 2.0;

    private final int framesNeeded;
    private boolean started;
    private int faceStatus;
    private int lightStatus;
    private int livenessResult;
    private int faceFrames;
    private double motion;
    private int[] previous;

    public MultiAuthenticator(int framesNeeded) {
        this.framesNeeded = framesNeeded;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        faceStatus = 3;
        lightStatus = 3;
        livenessResult = -1;
        faceFrames = 0;
        motion = 0;
        previous = null;
    }

    public void stop() {
        started = false;
    }

    public void delete() {
        stop();
        previous = null;
    }

    /**
     * @throws IllegalStateException if the authenticator is not started.
     */
    public void processData(int type, ImageContainer image) {
        if (!started) {
            throw new IllegalStateException("Authenticator not started");
        }
        int pixels = image.descriptor.width * image.descriptor.height;
        int[] luma = new int[(pixels + STEP - 1) / STEP];
        long sum = 0;
        int bright = 0;
        for (int i = 0; i < luma.length; i++) {
            luma[i] = image.data[i * STEP] & 0xff;
            sum += luma[i];
            if (luma[i] >= BRIGHT) {
                bright++;
            }
        }
        double mean = (double) sum / luma.length;
        lightStatus = mean < 40 ? 1 : mean > 215 ? 2 : 0;
        double fraction = (double) bright / luma.length;
        faceStatus = fraction >= FACE_MIN && fraction <= FACE_MAX ? 0 : 1;
        if (faceStatus != 0) {
            faceFrames = 0;
            motion = 0;
        } else if (livenessResult == -1) {
            if (faceFrames > 0) {
                long difference = 0;
                for (int i = 0; i < luma.length; i++) {
                    difference += Math.abs(luma[i] - previous[i]);
                }
                motion += (double) difference / luma.length;
            }
            if (++faceFrames >= framesNeeded) {
                livenessResult = motion / (faceFrames - 1) >= MOTION_MIN ? 1 : 0;
            }
        }
        previous = luma;
    }

    public FaceRecognizerState getFaceRecognizerState() {
        return started ? new FaceRecognizerState(faceStatus, lightStatus, livenessResult) : null;
    }
}
