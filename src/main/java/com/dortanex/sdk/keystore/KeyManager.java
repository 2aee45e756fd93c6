/*
 * Runs a key synchronization as a chain of asynchronous steps on the main looper. It fetches the
 * device, sets up each of the device's keystores of type KEY_KABA in turn, uploads the local keys
 * of every handler held, and then polls the server until it reports a final state. Keystore
 * failures are gathered in keyStoreErrors and reported with an otherwise good result. Failures
 * while fetching the device, uploading or polling end the run through failed.
 * synchronizationOngoing is cleared before each final listener call.
 */
package com.dortanex.sdk.keystore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortanex.sdk.DortanexException;
import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.keystore.kaba.KabaKeyHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

/**
 * Synchronizes this device's keys with the server: uploads the keys the vendor keystores hold,
 * then polls the sync result, which the key vault takes over once the server has finished.
 */
public class KeyManager {
    private static final KeyManager instance = new KeyManager();
    /**
     * With MAX_POLL_ATTEMPTS at 10 and the first check made at once, the server gets about 9
     * seconds to finish before the run fails.
     */
    private static final int POLL_INTERVAL_MS = 1000;
    private static final int MAX_POLL_ATTEMPTS = 10;

    /**
     * Keyed by keystore id. An entry is added only after both register and synchronize succeed,
     * and none is removed here, so handlers from earlier runs are included in later uploads.
     */
    private final Map<Long, KeyHandler> keyHandlers = new ConcurrentHashMap<>();
    /**
     * Synchronized because Step callbacks add to it from whatever thread the keystore reports on.
     */
    private final List<SyncError> keyStoreErrors = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean synchronizationOngoing;
    /**
     * Only the accessors touch this; synchronize uses its own context argument.
     */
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

    /**
     * The unlock handler of the vendor keystore with this id, once a synchronization has set it up.
     */
    public AbstractUnlockHandler getUnlockHandler(long keyStoreId) {
        KeyHandler keyHandler = keyHandlers.get(keyStoreId);
        // Null when no handler is stored for the id, or when the handler is not an
        // AbstractUnlockHandler.
        return keyHandler instanceof AbstractUnlockHandler ? (AbstractUnlockHandler) keyHandler : null;
    }

    public void synchronize(Context context, final KeySyncListener listener) {
        // The flag is set and old errors are cleared before any asynchronous work starts, so
        // errors from an earlier run are not reported again.
        synchronizationOngoing = true;
        keyStoreErrors.clear();
        Device.getDevice().fromNetwork()
                .withErrorListener(error -> {
                    failed(listener, error);
                    return false;
                })
                .withSuccessListener(device -> {
                    // Setup starts at the first keystore; this main-looper handler is shared by
                    // all later steps and by the polling.
                    setUpKeyStores(context, device.thirdPartyKeyStores(), 0, listener, new Handler(Looper.getMainLooper()));
                    return false;
                });
    }

    /**
     * Sets up the device's vendor keystores one after another (registered, then synchronized), then
     * uploads the keys they hold. A keystore that fails is left out; its error comes with the result.
     */
    private void setUpKeyStores(Context context, Key.Store[] stores, int index, KeySyncListener listener, Handler main) {
        // Also reached at once for a device with no keystores.
        if (index == stores.length) {
            uploadLocalKeys(listener, main);
            return;
        }
        Key.Store store = stores[index];
        // Posting to the main looper moves each next step off the keystore's callback and keeps
        // nested callbacks from growing the stack.
        Runnable next = () -> main.post(() -> setUpKeyStores(context, stores, index + 1, listener, main));
        // Stores of other key types are skipped without an error.
        if (store.getKeyType() != Key.Type.KEY_KABA) {
            next.run();
            return;
        }
        try {
            KabaKeyHandler.createKeyHandler(context, store, handler -> {
                // A register success leads to synchronize, and a synchronize success stores the
                // handler and moves on. A failure in either step is recorded by Step, and the
                // keystore is skipped.
                handler.register(context, new Step(next, () -> handler.synchronize(context, new Step(next, () -> {
                    keyHandlers.put(store.getId(), handler);
                    next.run();
                }))));
                return Unit.INSTANCE;
            });
        } catch (DortanexException e) {
            // A failure to create the handler is recorded with code 509.
            keyStoreErrors.add(new SyncError(509, e.getMessage()));
            next.run();
        }
    }

    private void uploadLocalKeys(final KeySyncListener listener, final Handler main) {
        List<LocalKey> localKeys = new ArrayList<>();
        // Takes the keys of every handler held, including handlers set up by earlier runs.
        for (KeyHandler keyHandler : keyHandlers.values()) {
            localKeys.addAll(keyHandler.getKeys());
        }
        Key.uploadLocalKeys(localKeys)
                .withErrorListener(error -> {
                    failed(listener, error);
                    return false;
                })
                .withSuccessListener(done -> {
                    // Once the upload is accepted, the first check counts as attempt 1.
                    pollSyncResult(1, listener, main);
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
                    // Any state other than FINISH_OK and FINISH_FAIL counts as still running and
                    // is checked again.
                    switch (syncData.getState()) {
                        case FINISH_OK:
                            synchronizationOngoing = false;
                            // Copied so that the in-transit note below is not added to the shared
                            // list.
                            List<SyncError> errors = new ArrayList<>(keyStoreErrors);
                            // E.g. 3 keys in transit adds "3 keys are still being created", which
                            // makes the result onSyncIncomplete even when there are no keystore
                            // errors.
                            if (syncData.getKeysInTransit() > 0) {
                                errors.add(new SyncError(0, syncData.getKeysInTransit() + " keys are still being created"));
                            }
                            if (!errors.isEmpty()) {
                                listener.onSyncIncomplete(syncData.getKeys(), errors);
                            } else {
                                listener.onSyncFinished(syncData.getKeys());
                            }
                            break;
                        case FINISH_FAIL:
                            synchronizationOngoing = false;
                            // Only this message is reported; the keystore errors gathered so far
                            // are not passed on.
                            listener.onSyncFailed(Collections.singletonList(new SyncError(0, "The server could not synchronize the keys")));
                            break;
                        default:
                            // Attempts 1 to 9 schedule another check; if attempt 10 still finds
                            // the server busy, the run fails with 504.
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
        // Clears the flag before the listener runs; String.valueOf turns a null message into
        // "null".
        synchronizationOngoing = false;
        listener.onSyncFailed(Collections.singletonList(new SyncError(0, String.valueOf(error.getMessage()))));
    }

    /**
     * One step of a keystore's setup: on success the next step runs; on failure the error is kept
     * and the keystore skipped.
     */
    private final class Step implements KeyHandler.OnRegisterListener, KeyHandler.OnSynchronizeListener {
        private final Runnable skip;
        private final Runnable success;

        Step(Runnable skip, Runnable success) {
            this.skip = skip;
            this.success = success;
        }

        @Override
        public void onSuccess() {
            success.run();
        }

        @Override
        public void onFailure(int code, String message) {
            // The failing keystore's code and message are kept for the final result.
            keyStoreErrors.add(new SyncError(code, message));
            skip.run();
        }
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
            // Gives, e.g., "509: message".
            return code + ": " + message;
        }
    }
}
