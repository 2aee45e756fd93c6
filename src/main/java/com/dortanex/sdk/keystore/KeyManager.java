package com.dortanex.sdk.keystore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortanex.sdk.domain.Key;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Synchronizes this device's keys with the server: uploads the keys the vendor keystores hold,
 * then polls the sync result, which the key vault takes over once the server has finished.
 */
public class KeyManager {
    private static final KeyManager instance = new KeyManager();
    private static final int POLL_INTERVAL_MS = 1000;
    private static final int MAX_POLL_ATTEMPTS = 10;

    private final List<KeyHandler> keyHandlers = new ArrayList<>();
    private volatile boolean synchronizationOngoing;
    private Context context;

    public static KeyManager getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public boolean isSynchronizationOngoing() {
        return synchronizationOngoing;
    }

    public void synchronize(Context context, final KeySyncListener listener) {
        synchronizationOngoing = true;
        List<LocalKey> localKeys = new ArrayList<>();
        for (KeyHandler keyHandler : keyHandlers) {
            localKeys.addAll(keyHandler.getKeys());
        }
        Key.uploadLocalKeys(localKeys)
                .withErrorListener(error -> {
                    failed(listener, error);
                    return false;
                })
                .withSuccessListener(done -> {
                    pollSyncResult(1, listener, new Handler(Looper.getMainLooper()));
                    return false;
                });
    }

    /**
     * The first check runs at once, each further one after POLL_INTERVAL_MS.
     */
    private void pollSyncResult(final int attempt, final KeySyncListener listener, final Handler handler) {
        Key.getUploadSyncData()
                .withErrorListener(error -> {
                    failed(listener, error);
                    return false;
                })
                .withSuccessListener(syncData -> {
                    switch (syncData.getState()) {
                        case FINISH_OK:
                            synchronizationOngoing = false;
                            if (syncData.getKeysInTransit() > 0) {
                                listener.onSyncIncomplete(syncData.getKeys(), Collections.singletonList(
                                        new SyncError(0, syncData.getKeysInTransit() + " keys are still being created")));
                            } else {
                                listener.onSyncFinished(syncData.getKeys());
                            }
                            break;
                        case FINISH_FAIL:
                            synchronizationOngoing = false;
                            listener.onSyncFailed(Collections.singletonList(new SyncError(0, "The server could not synchronize the keys")));
                            break;
                        default:
                            if (attempt < MAX_POLL_ATTEMPTS) {
                                handler.postDelayed(() -> pollSyncResult(attempt + 1, listener, handler), POLL_INTERVAL_MS);
                            } else {
                                synchronizationOngoing = false;
                                listener.onSyncFailed(Collections.singletonList(new SyncError(504, "Key synchronization did not finish")));
                            }
                    }
                    return false;
                });
    }

    private void failed(KeySyncListener listener, Throwable error) {
        synchronizationOngoing = false;
        listener.onSyncFailed(Collections.singletonList(new SyncError(0, String.valueOf(error.getMessage()))));
    }

    public interface KeySyncListener {
        void onSyncFinished(Key.Data[] keys);

        void onSyncIncomplete(Key.Data[] keys, List<SyncError> errors);

        void onSyncFailed(List<SyncError> errors);
    }

    public static class SyncError {
        private final int code;
        private final String message;

        public SyncError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return code + ": " + message;
        }
    }
}
