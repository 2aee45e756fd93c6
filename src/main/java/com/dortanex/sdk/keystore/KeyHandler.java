/*
 * Contract for a vendor keystore: register, synchronize and unregister take a Context and report
 * through their own listener, with onSuccess or with onFailure giving a code and message.
 * KeyManager calls register, then synchronize, and later reads getKeys for the upload.
 */
package com.dortanex.sdk.keystore;

import android.content.Context;

import java.util.List;

/**
 * A vendor keystore on this device: its registration, synchronization and the keys it holds.
 */
public interface KeyHandler {
    List<LocalKey> getKeys();

    boolean isRegistered();

    void register(Context context, OnRegisterListener listener);

    void synchronize(Context context, OnSynchronizeListener listener);

    void unregister(Context context, OnUnregisterListener listener);

    interface OnRegisterListener {
        void onSuccess();

        void onFailure(int code, String message);
    }

    interface OnSynchronizeListener {
        void onSuccess();

        void onFailure(int code, String message);
    }

    interface OnUnregisterListener {
        void onSuccess();

        void onFailure(int code, String message);
    }
}
