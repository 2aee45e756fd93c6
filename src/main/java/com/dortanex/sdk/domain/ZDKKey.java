/*
 * Adapts a vault key record to the SDK Key interface, mapping its state and vendor from the
 * record's enums. unlock picks the handler for the record's type and loads this device's data,
 * from the local store first and the network if needed. It then caches that data and passes device
 * and key to the handler. stopUnlock needs the cached device, so it does nothing until an unlock
 * has loaded one.
 */
package com.dortanex.sdk.domain;

import com.dortanex.sdk.keystore.AbstractUnlockHandler;
import com.dortanex.sdk.keystore.KeyManager;
import com.dortanex.sdk.keystore.dortanex_v2.OnlineUnlockHandler;
import com.dortanex.sdk.keystore.salto.SaltoUnlockHandler;
import com.dortanex.zdk.ZDKErrorType;

/**
 * A key of the key vault as the app sees it. Unlocking reads this device's data, then hands the
 * key to the unlock handler of its type.
 */
public class ZDKKey implements com.dortanex.zdk.Key {
    private final Key.Data data;
    private Device.Data device;
    private SaltoUnlockHandler saltoUnlockHandler;

    public ZDKKey(Key.Data data) {
        this.data = data;
    }

    @Override
    public String getZuid() {
        return data.getId();
    }

    @Override
    public State getState() {
        // Several record states share one public state: ACTIVE and CARD_ACTIVE both report Active,
        // the two error states report Error, and any state not listed reports Pending.
        switch (data.getState()) {
            case CREATED:
                return State.Created;
            case CLAIMED:
                return State.Claimed;
            case ACTIVE:
            case CARD_ACTIVE:
                return State.Active;
            case REJECTED:
                return State.Rejected;
            case REVOKED:
                return State.Revoked;
            case ERROR_REMOTE:
            case ERROR_NO_DEVICE:
                return State.Error;
            default:
                return State.Pending;
        }
    }

    @Override
    public LockVendor getLockVendor() {
        // Any type without a vendor case of its own, KEY_DORTANEX_V2 included, reports Dortanex.
        switch (data.getType()) {
            case KEY_KABA:
                return LockVendor.Kaba;
            case KEY_VINGCARD:
                return LockVendor.Vingcard;
            case KEY_SALTO:
                return LockVendor.Salto;
            case KEY_ONITY:
                return LockVendor.Onity;
            default:
                return LockVendor.Dortanex;
        }
    }

    /**
     * The unlock handler of this key's type, or null for a type that has none.
     */
    private AbstractUnlockHandler getUnlockHandler() {
        switch (data.getType()) {
            case KEY_DORTANEX_V2:
                return OnlineUnlockHandler.getInstance();
            case KEY_SALTO:
                // Created on first use and kept by this key, so stopUnlock reaches the same Salto
                // handler that unlock used.
                if (saltoUnlockHandler == null) {
                    saltoUnlockHandler = new SaltoUnlockHandler();
                    saltoUnlockHandler.setContext(KeyManager.getInstance().getContext());
                }
                return saltoUnlockHandler;
            case KEY_KABA:
                // Kaba handlers are looked up by the key's store id. If the lookup gives null,
                // unlock reports a failure below.
                return KeyManager.getInstance().getUnlockHandler(data.getKeyStoreId());
            default:
                return null;
        }
    }

    @Override
    public void unlock(final OnUnlockListener listener) {
        final AbstractUnlockHandler handler = getUnlockHandler();
        if (handler == null) {
            // This failure is reported at once on the caller's thread, before any device lookup.
            listener.onUnlockFailed(ZDKErrorType.registerError(ZDKErrorType.UNLOCK_ERROR.name(), "No unlock handler for " + data.getType()));
            return;
        }
        Device.getDevice().fromLocalStoreFallbackToNetwork()
                .withErrorListener(error -> {
                    listener.onUnlockFailed(ZDKErrorType.registerError(ZDKErrorType.UNLOCK_ERROR.name(), "No device: " + error.getMessage()));
                    // Returning false leaves the outcome unconsumed, so any later error listeners
                    // of the same request are also told.
                    return false;
                })
                .withSuccessListener(deviceData -> {
                    // Stored before unlocking so that stopUnlock can pass the same device. This
                    // runs on the main thread, where Request delivers its results.
                    device = deviceData;
                    handler.unlock(deviceData, data, listener);
                    return false;
                });
    }

    @Override
    public void stopUnlock() {
        AbstractUnlockHandler handler = getUnlockHandler();
        // Without a device loaded by an earlier unlock, this call does nothing.
        if (handler != null && device != null) {
            handler.stopUnlock(device, data);
        }
    }
}
