package com.qualevik.sdk.face.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.qualevik.sdk.face.YUV;

/**
 * Base of the frame analyzers. A frame handed to {@link #analyze(YUV, Bundle, AnalyzerCallback)} is
 * analyzed on the caller's thread and its result is reported to the callback under the analyzer's name.
 */
public abstract class Analyzer {

    /**
     * Receives the result of an analysis.
     */
    public interface AnalyzerCallback {
        /**
         * name is getName() of the analyzer reporting, and frame is the frame it analyzed.
         */
        void onAnalysisComplete(String name, Bundle result, YUV frame);
    }

    public abstract String getName();

    public abstract void onConfigurationChanged(Bundle settings);

    public abstract void onImageSizeChanged(int width, int height);

    public abstract Bundle analyze(YUV frame, Bundle status);

    public abstract void analyze(YUV frame, Bundle status, AnalyzerCallback callback);

    /**
     * @return true if the libraries the analyzer needs are present.
     */
    public boolean hasModule() {
        // Analyzers whose libraries may be missing override this. The base assumes they are
        // present.
        return true;
    }

    /**
     * Analyzes a still image; analyzers that only work on frames return null.
     */
    public Bundle analyze(Bitmap bitmap) {
        return null;
    }

    /**
     * Stops the analysis and releases what the analyzer holds.
     */
    public void stop() {
        // Subclasses release what they hold in onAnalysisStopped. An override of stop that skips
        // super never reaches it.
        onAnalysisStopped();
    }

    protected void onAnalysisStopped() {
    }

    protected void showModuleNotFoundMessage(Context context) {
        // Only logs. Nothing is shown to the user.
        Log.e("DAON", "Module not found: " + getName() + " is not available in " + context.getPackageName());
    }

    /**
     * Analyzes the frame with the given status and reports a non-null result to the callback.
     */
    protected void startAnalyzer(YUV frame, Bundle status, AnalyzerCallback callback) {
        // A null result is dropped without a callback, and a null callback only runs the analysis.
        Bundle result = analyze(frame, status);
        if (result != null && callback != null) {
            callback.onAnalysisComplete(getName(), result, frame);
        }
    }
}
