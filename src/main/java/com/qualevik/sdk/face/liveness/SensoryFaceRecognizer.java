/*
 * Turns raw camera frames into a liveness status by driving a native multi-mode authenticator.
 * analyze is the synchronized entry point; it calls processFrame and turns any exception into a
 * stored error string. processFrame builds the authenticator and image descriptor on first use,
 * starts the authenticator on the next pass, and feeds frames only once it is started. stop
 * deletes both native objects so that the next analyze call builds them again from the settings
 * passed to it. Each call returns the same status Bundle.
 */
package com.qualevik.sdk.face.liveness;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.ImageDescriptor;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.smma;

import java.io.File;
import java.util.Date;

public class SensoryFaceRecognizer {

    private Context context;
    private MultiAuthenticator authenticator;
    private ImageDescriptor imageDescriptor;
    /**
     * These keys are read from the settings Bundle only while the authenticator is being built, so
     * later settings changes take effect only after stop.
     */
    private String livenessSecurityKey = "liveness.settings.security";
    private String eyesOpenKey = "liveness.settings.eyes.open";
    private String eyesSecurityKey = "liveness.settings.eyes.security";
    private int rotation;
    private int frameCount;
    /**
     * A single Bundle is updated in place and returned by every analyze call, so callers holding
     * an earlier result will see later changes.
     */
    private Bundle statusBundle = new Bundle();

    /**
     *
     * @param context Context
     * @param rotation Image rotation passed to the image descriptor
     */
    public SensoryFaceRecognizer(Context context, int rotation) {
        this.context = context;
        this.rotation = rotation;
        this.frameCount = 0;
    }

    /**
     * Analyze image
     * @param data Frame data
     * @param width Image width
     * @param height Image height
     * @param settings Settings
     * @throws Exception if the image format is invalid
     */
    private void processFrame(final byte[] data, int width, int height, Bundle settings) throws Exception {
        // Creation is lazy, so the first frame's width, height and settings fix the configuration
        // until stop releases the authenticator.
        if (this.authenticator == null) {
            // Configure authentication params
            AuthParams params = new AuthParams(context);
            params.setModes(2);
            params.setLivenessType(1);
            params.setLivenessSecurityLevel(settings.getInt(livenessSecurityKey, 3));
            params.setSecurityLevel(1);
            params.setEyesOpenDetection(settings.getBoolean(eyesOpenKey, false));
            params.setEyesOpenSecurityLevel(settings.getInt(eyesSecurityKey, 2));
            params.setTimeoutMS(30000);
            params.setLogDir(new File(""));
            params.setAuthStatePath(new File(""));
            Log.i("DAON", "Liveness: Version: " + params.getSmmaVersion() + " (" + new Date(params.getSmmaExpiration()) + ")");
            Log.i("DAON", "Liveness: Params: " + settings);
            // Both dimensions are checked before the descriptor is built, with height and width
            // passed in swapped order. For example, 640x480 passes (640 % 2 == 0, 480 % 3 == 0),
            // while 640x481 throws and no authenticator is created.
            if (width % 2 == 0 && height % 3 == 0) {
                this.imageDescriptor = new ImageDescriptor(height, width, rotation, false, 11);
            } else {
                throw new Exception("Incorrect image format: width % 2 == 0 && height % 3 == 0");
            }
            this.authenticator = params.makeRecognizer();
            // Handle SDK init error
            if (authenticator == null) {
                throw new Exception("Recognizer could not be created");
            }
        }
        // Start if needed
        if (!this.authenticator.isStarted()) {
            // The call that starts the authenticator processes no image data; it only resets the
            // status fields to their initial values, so frames are counted only from the following
            // call.
            this.authenticator.start();
            this.statusBundle.putFloat("status.score", (float)0.0);
            this.statusBundle.putBoolean("status.liveness", false);
            this.statusBundle.putInt("status.face", 3);
            this.statusBundle.putInt("status.light", 3);
            this.statusBundle.putBoolean("status.spoof", false);
        } else {
            // Process image
            authenticator.processData(2, smma.makeImageContainer(System.currentTimeMillis(), data, this.imageDescriptor));
            this.frameCount++;
            // Notify client of current recognizer state
            FaceRecognizerState state = this.authenticator.getFaceRecognizerState();
            if (state != null) {
                this.statusBundle.putInt("status.face", state.getFaceStatus());
                this.statusBundle.putInt("status.light", state.getLightStatus());
                this.statusBundle.putInt("status.frames", frameCount);
                // A liveness result of 0 sets spoof; 1 sets score 1.0 and liveness true; any other
                // value clears both, so neither flag is set.
                boolean spoof = state.getLivenessResult() == 0;
                this.statusBundle.putBoolean("status.spoof", spoof);
                if (state.getLivenessResult() == 1) {
                    this.statusBundle.putFloat("status.score", (float)1.0);
                    this.statusBundle.putBoolean("status.liveness", true);
                } else {
                    this.statusBundle.putFloat("status.score", (float)0.0);
                    this.statusBundle.putBoolean("status.liveness", false);
                }
            }
        }
    }

    /**
     * Analyze image
     * @param data Frame data
     * @param width Image width
     * @param height Image height
     * @param settings Settings
     */
    public synchronized Bundle analyze(final byte[] data, int width, int height, Bundle settings) {
        // Return error
        if (this.statusBundle.getString("result.error") != null) {
            // Once an error string is stored, no further frames are processed and the same Bundle
            // is returned; stop leaves the status Bundle unchanged.
            return this.statusBundle;
        }
        try {
            processFrame(data, width, height, settings);
        } catch (Exception exception) {
            this.statusBundle.putString("result.error", exception.getLocalizedMessage());
        }
        return this.statusBundle;
    }

    /**
     * Stop and release resources
     */
    public synchronized void stop() {
        // The authenticator is stopped before it is deleted. Both references are nulled, so the
        // next analyze call rebuilds them.
        if (authenticator != null) {
            if (authenticator.isStarted()) {
                authenticator.stop();
            }
            authenticator.delete();
            authenticator = null;
        }
        if (imageDescriptor != null) {
            imageDescriptor.delete();
            imageDescriptor = null;
        }
        this.frameCount = 0;
    }
}
