package com.dortanex.zdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortanex.sdk.domain.Dortanex;
import com.dortanex.sdk.domain.ZDKDortanexManager;

import java.io.IOException;

/**
 * The SDK's entry point: setup signs this device in to the server named by serverIdentifier and then
 * gives the DortanexManager. The server's URL is the setting (Java system property)
 * "dortanex.server.&lt;serverIdentifier&gt;", else "dortanex.server".
 */
public final class ZDK {
    public static final String SERVER_SETTING = "dortanex.server";
    /**
     * Volatile, so a manager set on one thread is seen by getDortanexManager on any other.
     */
    private static volatile DortanexManager dortanexManager;

    private ZDK() {
    }

    public interface OnSetupListener {
        void onSetupComplete(DortanexManager manager);

        void onSetupFailed(ErrorType errorType);
    }

    /**
     * May be called from any thread; the manager is built, and the listener told, on the main thread.
     */
    public static void setup(final Context context, final String brandName, final String serverIdentifier, final OnSetupListener listener) {
        // The server-specific setting wins: identifier "eu" reads dortanex.server.eu first, then
        // dortanex.server.
        final String serverUrl = System.getProperty(SERVER_SETTING + "." + serverIdentifier, System.getProperty(SERVER_SETTING));
        if (serverUrl == null) {
            // Posted rather than called directly, so the listener is told on the main thread and
            // never before setup returns.
            new Handler(Looper.getMainLooper()).post(() -> listener.onSetupFailed(ZDKErrorType.registerError(
                    ZDKErrorType.CONNECTION_ERROR.name(), "No server set for " + serverIdentifier)));
            return;
        }
        Dortanex.setup(context, serverUrl, serverUrl, brandName, null, brandName)
                .withSuccessListener(done -> {
                    // Built from the application context, so no Activity passed in as context is
                    // kept.
                    dortanexManager = new ZDKDortanexManager(context.getApplicationContext());
                    listener.onSetupComplete(dortanexManager);
                    return false;
                })
                .withErrorListener(error -> {
                    // An I/O cause reports a connection error; anything else reports an unknown
                    // error carrying the message.
                    listener.onSetupFailed(error.getCause() instanceof IOException
                            ? ZDKErrorType.CONNECTION_ERROR
                            : ZDKErrorType.registerError(ZDKErrorType.UKNOWN_ERROR.name(), String.valueOf(error.getMessage())));
                    return false;
                });
    }

    public static DortanexManager getDortanexManager() throws DortanexException {
        // Null until setup has succeeded.
        if (dortanexManager == null) {
            throw new DortanexException("The SDK is not set up: call ZDK.setup first");
        }
        return dortanexManager;
    }
}
