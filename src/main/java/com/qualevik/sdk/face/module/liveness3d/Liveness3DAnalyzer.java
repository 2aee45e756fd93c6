/*
 * Runs a 3D face liveness capture as a per-frame state machine (none, init, start, tracking,
 * analyzing, done) driven by analyze(frame, status). Frames are converted from NV21 to RGBA and
 * passed to the native liveness engine: first as preview checks, then as timed tracking frames
 * with accelerometer readings. When tracking ends, a background thread runs the assessment under
 * the shared lock, releases the engine, moves the state to done and reports through the stored
 * callback. onAnalysisStopped and release reset the engine and the flags so that a new capture
 * starts again from none.
 */
package com.qualevik.sdk.face.module.liveness3d;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.qualevik.face.liveness3d.DaonFaceLiveness3D;
import com.qualevik.face.liveness3d.DaonFaceLiveness3DException;
import com.qualevik.sdk.face.Config;
import com.qualevik.sdk.face.Result;
import com.qualevik.sdk.face.YUV;
import com.qualevik.sdk.face.module.Analyzer;

public class Liveness3DAnalyzer extends Analyzer {
    
    private DaonFaceLiveness3D liveness3D;
    /**
     * This lock serializes engine release, the background assessment and onAnalysisStopped, which
     * can run on different threads.
     */
    private final Object lock = new Object();
    private boolean liveness3DReady = false;
    private RenderScript renderScript;
    private Context context;
    private AnalyzerCallback callback;

    private State state = State.none;
    /**
     * passive and spoofDetected are copied from the incoming status and then latched (see
     * analyze); they feed the pause flag and the final score override.
     */
    private boolean passive = false;
    private boolean spoofDetected = false;
    private int rotation = 0;
    /**
     * maxDurationMs caps the tracking window, measured in frame timestamps; on low frame rate the
     * capture's window is 500 longer.
     */
    private int maxDurationMs = 2300;
    private int startDelayMs = 3000;
    private boolean spoofExtDetection = false;
    private boolean spoofFaceContinuity = false;
    private boolean templateEnabled = false;
    private int templateQuality = 60;
    private int templateContinuity = 5;
    private boolean lowFramerate = false;
    /**
     * startTimestamp is the frame timestamp that currentTimestamp is measured from; 0 means the
     * next frame sets it.
     */
    private long startTimestamp;
    private long trackingStartTimestamp;
    /**
     * stateStartTime is a wall-clock mark for waits in init (low frame rate) and start; 0 means
     * not yet set.
     */
    private long stateStartTime = 0;
    private double score = 0;
    private Thread assessmentThread = null;
		
    public Liveness3DAnalyzer(Context context, int rotation) {
        this.context = context;

        // Degrees map to engine codes: 90 gives 1, 180 gives 3 and 270 gives 2; any other value
        // leaves the default 0.
        if (rotation == 90) {
            this.rotation = 1;
        } else if (rotation == 180) {
            this.rotation = 3;
        }
        if (rotation == 270) {
            this.rotation = 2;
        }

        // A missing dependency only triggers a message; the object is still built.
        if (!hasModule()) {
            showModuleNotFoundMessage(context);
        }
    }

    @Override
    public void analyze(final YUV frame, Bundle status, AnalyzerCallback callback) {
        this.callback = callback;
        startAnalyzer(frame, status, callback);
    }

    @Override
    public void onImageSizeChanged(int width, int height) {
    }

    @Override
    public boolean hasModule() {
        // Returns false as soon as any one of the four classes cannot be loaded, and logs the
        // missing name.
        try {
            Class.forName("com.qualevik.face.quality.DaonFaceQuality");
            Class.forName("com.qualevik.face.detector.DaonFaceDetector");
            Class.forName("com.qualevik.face.authentication.DaonFaceV3");
            Class.forName("com.qualevik.face.liveness3d.DaonFaceLiveness3D");

            return true;
        } catch (ClassNotFoundException e) {
            Log.e("DAON", "Missing dependency: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    protected void onAnalysisStopped() {
        synchronized (lock) {
            release();
            assessmentThread = null;

            state = State.none;
        }
    }

    @Override
    public String getName() {
        return "3dface";
    }

    @Override
    public void onConfigurationChanged(Bundle settings) {
        if (settings != null) {
            // Missing keys keep the current values. templateContinuity is passed to the engine
            // only in initLiveness3D, so a new value applies only after release.
            startDelayMs = settings.getInt(Config.L3D_START_DELAY, startDelayMs);
            maxDurationMs = settings.getInt(Config.L3D_DURATION_MAX, maxDurationMs);
            templateQuality = settings.getInt(Config.L3D_TEMPLATE_QUALITY, templateQuality);
            templateContinuity = settings.getInt(Config.L3D_TEMPLATE_CONTINUITY, templateContinuity);
            templateEnabled = settings.getBoolean(Config.L3D_TEMPLATE, templateEnabled);
            spoofExtDetection = settings.getBoolean(Config.L3D_SPOOF_EXT_DETECTION, spoofExtDetection);
            spoofFaceContinuity = settings.getBoolean(Config.L3D_SPOOF_FACE_CONTINUITY, spoofFaceContinuity);
        }
    }

    @Override
    public Bundle analyze(final YUV frame, Bundle status) {
        Bundle result = new Bundle();

        // With external spoof detection, pause is always false. Otherwise it follows passive
        // during start and tracking, and is true in every other state.
        if (spoofExtDetection) {
            result.putBoolean("liveness.pause", false);
        } else {
            if (state == State.start || state == State.tracking) {
                result.putBoolean("liveness.pause", passive);
            } else {
                result.putBoolean("liveness.pause", true);
            }
        }

        Result statusResult = new Result(status);

        // In external mode, both flags are read until a spoof is seen and then frozen. Otherwise,
        // reading stops once passive is true or a spoof is latched, and spoof is read only while
        // not passive.
        if (spoofExtDetection) {

            if (!spoofDetected) {
                spoofDetected = statusResult.getLivenessResult().spoofDetected();
                passive = statusResult.getLivenessResult().isPassive();
            }

        } else if (!passive && !spoofDetected) {

            passive = statusResult.getLivenessResult().isPassive();
            if (!passive) {
                spoofDetected = statusResult.getLivenessResult().spoofDetected();
            }
        }

        try {
            // The engine is created only once per capture; the arguments are passed as height then
            // width.
            initLiveness3D(frame.getHeight(), frame.getWidth());

            double sensorValuesAccelerometerX = statusResult.getBundle().getFloat("result.sensor.acc.x");
            double sensorValuesAccelerometerY = statusResult.getBundle().getFloat("result.sensor.acc.y");
            double sensorValuesAccelerometerZ = statusResult.getBundle().getFloat("result.sensor.acc.z");

            // The first frame of a capture is its own base, so its currentTimestamp is 0.
            if (startTimestamp == 0) {
                startTimestamp = frame.getTimestamp();
            }

            long currentTimestamp = frame.getTimestamp() - startTimestamp;

            // The second frame measures the gap between frames to detect a low frame rate: frames
            // at 1000 and 1070 give 70 > 50, so lowFramerate is true. startTimestamp is then
            // cleared, so timing restarts from the next frame.
            if (state == State.none && currentTimestamp != 0) {

                result.putInt("result.liveness.state", 1);
                result.putInt("result.liveness.alert", 1);

                startTimestamp = 0;
                stateStartTime = 0;

                lowFramerate = currentTimestamp > 50;
                setState(State.init, result);

            } else if (state == State.init) {
                result.putInt("result.liveness.state", 1);
                result.putInt("result.liveness.alert", 0);
                assessmentThread = null;

                // An empty face rectangle keeps the state at init with alert 1.
                if (!statusResult.getRecognitionResult().getFaceRectangle().isEmpty()) {
                    // On low frame rate, the preview checks are skipped: after 100 ms of wall time
                    // with a face present, the state moves to start.
                    if (lowFramerate) {
                        trackingStartTimestamp = currentTimestamp;

                        Log.i("DAON", "Low framerate!");

                        if (stateStartTime == 0) {
                            stateStartTime = System.currentTimeMillis();
                        }

                        if ((System.currentTimeMillis() - stateStartTime) >= 100) {
                            stateStartTime = 0;
                            setState(State.start, result);
                        }

                    } else {

                        byte[] rgba = convertYuvToRgb(frame.getData(), frame.getWidth(), frame.getHeight());

                        liveness3D.queryPreviewFrameData(rgba, currentTimestamp, 1);

                        if (liveness3D.getPreviewFaceDetectionPass()) {
                            if (liveness3D.getPreviewFaceCenteredPass()) {
                                int distanceFeedback = liveness3D.getPreviewFaceDistanceFeedback();
                                // Distance feedback of -1 gives alert 8 and 1 gives alert 7. Only
                                // 0 appends the first tracking frame and advances to start; any
                                // other value leaves alert 0 and stays in init.
                                if (distanceFeedback == -1) {
                                    result.putInt("result.liveness.alert", 8);
                                } else if (distanceFeedback == 1) {
                                    result.putInt("result.liveness.alert", 7);
                                } else if (distanceFeedback == 0) {
                                    result.putInt("result.liveness.alert", 0);

                                    trackingStartTimestamp = currentTimestamp;
                                    liveness3D.appendNewFrameData(rgba, sensorValuesAccelerometerX, sensorValuesAccelerometerY, sensorValuesAccelerometerZ, currentTimestamp, false);
                                    setState(State.start, result);
                                }
                            } else {
                                result.putInt("result.liveness.alert", 2);
                            }
                        } else {
                            result.putInt("result.liveness.alert", 1);
                        }
                    }
                } else {
                    result.putInt("result.liveness.alert", 1);
                }
            } else if (state == State.start) {
                result.putInt("result.liveness.state", 2);

                // The start state waits startDelayMs of wall-clock time (3000 by default) before
                // tracking begins, measured from the first frame seen in start.
                if (stateStartTime == 0) {
                    stateStartTime = System.currentTimeMillis();
                }
                
                if ((System.currentTimeMillis() - stateStartTime) >= startDelayMs) {
                    trackingStartTimestamp = currentTimestamp;
                    setState(State.tracking, result);
                }
            } else if (state == State.tracking) {
                result.putInt("result.liveness.state", 3);
                
                // Tracking is measured in frame-timestamp units from the frame that entered
                // tracking. With the defaults, frames are appended until 2300 (2800 at low frame
                // rate). The frame that ends tracking, or an empty or untracked frame, is not
                // appended.
                long trackingDuration = currentTimestamp - trackingStartTimestamp;

                boolean faceTrackedContinuity = true;

                if (spoofFaceContinuity) {
                    faceTrackedContinuity = statusResult.isTrackingFace();
                }
                
                if (trackingDuration < maxDurationMs + (lowFramerate ? 500 : 0) && !frame.isEmpty() && faceTrackedContinuity) {
                    byte[] rgba = convertYuvToRgb(frame.getData(), frame.getWidth(), frame.getHeight());

                    liveness3D.appendNewFrameData(rgba, sensorValuesAccelerometerX, sensorValuesAccelerometerY, sensorValuesAccelerometerZ, currentTimestamp, false);
                } else {
                    setState(State.analyzing, result);
                }

            } else if (state == State.analyzing) {

                // The assessment starts only once, because assessmentThread stays set until
                // onAnalysisStopped or a new init. The state remains analyzing until the thread
                // sets it to done.
                if (assessmentThread == null) {
                    startAssessment(frame);
                }

                result.putInt("result.liveness.state", 4);

            } else if (state == State.done) {
                result.putInt("result.liveness.state", 5);
            }

        } catch (DaonFaceLiveness3DException e) {
            result.putInt("result.code", e.getErrorCode());
            result.putString("result.message", e.getMessage());
        } catch (Exception e) {
            result.putString("result.message", e.getMessage());
        } catch (Error e) {
            result.putString("result.message", e.getMessage());
        }

        // These fields are added to every result, whatever the state or error. The timeout
        // includes the same 500 added at low frame rate.
        result.putInt("result.liveness.performance", lowFramerate ? 1 : 0);
        result.putInt("result.liveness.timeout", maxDurationMs + (lowFramerate ? 500 : 0));
        result.putFloat("result.liveness.score", (float)score);

        return result;
    }

    private void initLiveness3D(long frameHeight, long frameWidth) throws DaonFaceLiveness3DException {
        // liveness3DReady stays true until release, so the engine and its settings are built only
        // once per capture.
        if (liveness3DReady) {
            return;
        }

        liveness3D = new DaonFaceLiveness3D(context.getAssets());

        liveness3D.setNativeRotation(rotation);
        // The upright width receives the frame height and the upright height receives the frame
        // width; for a 640x480 frame that gives 480 wide by 640 high.
        liveness3D.setUprightFrameWidth(frameHeight);
        liveness3D.setUprightFrameHeight(frameWidth);
        liveness3D.setNativeColorSpace(2);
        liveness3D.setDevicePlatform(2);
        liveness3D.setPositioningConstraintStartTiltAngleMiddle(50.0);
        liveness3D.setPositioningConstraintStartTiltAngleInterval(60.0);
        liveness3D.setPositioningConstraintEndTiltAngleMiddle(20.0);
        liveness3D.setPositioningConstraintEndTiltAngleInterval(60.0);
        liveness3D.setContinuity(templateContinuity);

        liveness3DReady = true;
    }

    private void release() {
        synchronized (lock) {
            // Engine errors on close are swallowed so that the ready flag is always cleared, which
            // lets the next frame build a new engine.
            if (liveness3DReady) {
                try {
                    if (liveness3D != null) {
                        liveness3D.clearFrameData();
                        liveness3D.close();
                    }
                } catch (Exception e) {
                    // Ignore
                }

                liveness3DReady = false;
            }
        }
        // On API 23 and later every RenderScript context is released. The field is nulled in all
        // cases, so convertYuvToRgb creates a new one when next needed.
        if (renderScript != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                RenderScript.releaseAllContexts();
            }
        }

        renderScript = null;
        // The state is not reset here; callers set it themselves (none on stop, done after an
        // assessment).
        passive = false;
        spoofDetected = false;
        startTimestamp = 0;
        score = 0;
    }

    private void setState(State state, Bundle status) {
        this.state = state;
        // Mirrors the new state into the result as codes 1 to 5; none writes nothing.
        switch (state) {
            case init:
                status.putInt("result.liveness.state", 1);
                break;
            case start:
                status.putInt("result.liveness.state", 2);
                break;
            case tracking:
                status.putInt("result.liveness.state", 3);
                break;
            case analyzing:
                status.putInt("result.liveness.state", 4);
                break;
            case done:
                status.putInt("result.liveness.state", 5);
                break;
            case none:
                break;
        }
    }

    private void startAssessment(final YUV frame) {
        assessmentThread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    Bundle status = new Bundle();
                    status.putInt("result.liveness.state", 5);
                    status.putInt("result.liveness.alert", 0);
                    status.putBoolean("liveness.pause", false);

                    try {
                        synchronized (lock) {
                            if (liveness3DReady) {
                                int assessmentResult = liveness3D.doLivenessAssessment();

                                // A result of 0 means the assessment succeeded and the engine
                                // score is used; any other result is mapped to an alert, and no
                                // score is put in the Bundle.
                                if (assessmentResult == 0) {
                                    score = liveness3D.getScoreLiveness();

                                    // An active (non-passive) capture with a latched spoof gets
                                    // score 0.0 and alert 9.
                                    if (!passive && spoofDetected) {
                                        score = 0.0;
                                        status.putInt("result.liveness.alert", 9);
                                    }

                                    Log.d("DAON", "SCORE: " + score + ", PASSIVE: " + passive + ", SPOOF: " + spoofDetected);

                                    status.putFloat("result.liveness.score", (float)score);

                                } else {
                                    status.putInt("result.liveness.alert", mapAssessmentAlert(assessmentResult));
                                }

                                // When enabled, a template is built at templateQuality before
                                // release closes the engine.
                                if (templateEnabled) {
                                    byte[] template = liveness3D.createTemplate(templateQuality);

                                    status.putByteArray("result.liveness.template", template);
                                }
                            }
                        }
                    } catch (Exception e) {
                        status.putString("result.message", e.getMessage());
                    } catch (Error e) {
                        status.putString("result.message", e.getMessage());
                    } finally {
                        // release() runs on this background thread and the state is set to done
                        // before the callback, even when the assessment failed, unless a stop has
                        // already released and reset the capture.
                        synchronized (lock) {
                            if (assessmentThread == Thread.currentThread()) {
                                release();
                                state = State.done;
                            }
                        }
                    }

                    // The callback runs outside the lock and after the state change, even when the
                    // assessment failed or the capture was stopped meanwhile. The score was copied
                    // into status before release zeroed the field.
                    if (callback != null) {
                        callback.onAnalysisComplete(Liveness3DAnalyzer.this.getName(), status, frame);
                    }
                }
            }
        );
        assessmentThread.start();
    }

    // Converts an NV21 frame to RGBA using RenderScript
    private byte[] convertYuvToRgb(byte[] yuv, int width, int height) {
        if (renderScript == null) {
            renderScript = RenderScript.create(context);
        }

        // A new intrinsic and two new allocations are created for each frame and destroyed here.
        ScriptIntrinsicYuvToRGB convertYuvToRgba = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));

        Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(width).setY(height).setYuvFormat(ImageFormat.NV21);
        Allocation in = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

        Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

        // A null input leaves the input allocation uncopied, and conversion still runs on it.
        if (yuv != null) {
            in.copyFrom(yuv);
        }

        convertYuvToRgba.setInput(in);
        convertYuvToRgba.forEach(out);

        // RGBA uses 4 bytes per pixel, so a 640x480 frame gives 1,228,800 bytes.
        byte[] rgba = new byte[width * 4 * height];

        out.copyTo(rgba);

        convertYuvToRgba.destroy();
        in.destroy();
        out.destroy();

        return rgba;
    }

    // Maps a failed liveness assessment result to an alert code
    private int mapAssessmentAlert(int value) {
        // Result codes 2, 3, 4 and 5 map to alerts 10, 13, 11 and 12; any other code maps to 0.
        switch (value) {
            case 2:
                return 10;
            case 3:
                return 13;
            case 4:
                return 11;
            case 5:
                return 12;
            default:
                return 0;
        }
    }

    private enum State {
        none, init, start, tracking, analyzing, done
    }
}
