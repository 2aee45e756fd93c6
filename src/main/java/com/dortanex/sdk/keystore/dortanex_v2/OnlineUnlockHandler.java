/*
 * Singleton online unlock handler. Both unlock overloads wrap the key, plus the door when one is
 * given, in a new DortanexV2UnlockCallable and pass it with the listener to the inherited execute.
 * The device argument is unused, and stopUnlock does nothing.
 */
package com.dortanex.sdk.keystore.dortanex_v2;

import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.keystore.AbstractUnlockHandler;
import com.dortanex.zdk.Door;

public class OnlineUnlockHandler extends AbstractUnlockHandler {

    private final static OnlineUnlockHandler instance = new OnlineUnlockHandler();

    public static OnlineUnlockHandler getInstance() {
        return instance;
    }

    @Override
    public void unlock(Device.Data device, Key.Data key, com.dortanex.zdk.Key.OnUnlockListener listener) {
        execute(listener, new DortanexV2UnlockCallable(key), key);
    }

    @Override
    public void unlock(Device.Data device, Key.Data key, Door door, com.dortanex.zdk.Key.OnUnlockListener listener) {
        execute(listener, new DortanexV2UnlockCallable(key, door), key);
    }

    private void OnlineUnlockHandler() {
    }

    @Override
    public void stopUnlock(Device.Data device, Key.Data key) {
    }
}
