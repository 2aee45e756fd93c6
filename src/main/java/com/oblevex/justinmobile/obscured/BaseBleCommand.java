package com.oblevex.justinmobile.obscured;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * Base of the BLE commands: holds the link to the lock, the shared connection state, the key of the
 * exchange and the receiver of the service's GATT broadcasts.
 */
public abstract class BaseBleCommand {

    protected Context context;
    protected JustinBleService bleService;
    protected ConnectionState connectionState;
    protected BroadcastReceiver gattReceiver;
    protected MobileKey mobileKey;
    /** True from the start of an exchange until the first write to the lock has finished. */
    protected boolean writePending;

    public BaseBleCommand(final Context context, final JustinBleService bleService, final ConnectionState connectionState) {
        this.context = context;
        this.bleService = bleService;
        this.connectionState = connectionState;
    }

    public abstract void initWithKey(MobileKey key);

    public abstract void deliverResult();

    public void onStop() {
        unregisterReceiver();
    }

    protected void unregisterReceiver() {
        if (gattReceiver != null) {
            try {
                context.unregisterReceiver(gattReceiver);
            } catch (IllegalArgumentException notRegistered) {
                // nothing to undo
            }
        }
    }

    /** A retry is safe only while nothing of this exchange has reached the lock. */
    protected boolean isRetryAllowed() {
        return writePending;
    }
}
