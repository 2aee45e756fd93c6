/*
 * Opens a Salto lock over Bluetooth LE as a Callable. call() starts the opening through JustinBle
 * with this object as the callback, then spins until the callbacks move unlockResult out of the
 * in-process state, and returns it with a fresh timestamp. The callbacks only write to
 * unlockResult, so call() must create it before starting the opening. A JustinException thrown by
 * startOpening propagates out of call().
 */
package com.dortanex.sdk.keystore.salto;

import android.content.Context;
import android.util.Log;

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;
import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.internal.Utils;
import com.dortanex.sdk.keystore.AbstractUnlockCallable;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.sdk.keystore.UnlockState;

public class SaltoUnlockCallable extends AbstractUnlockCallable implements IJustinBleResultAndDiscoverCallbacks {
    private static final String TAG = SaltoUnlockCallable.class.getSimpleName();
    private Context context;
    private Key.UnlockLogEvent event;

    /**
     * Fills an unlock log event for the key's first door, so the key must list at least one door
     * id.
     */
    public SaltoUnlockCallable(Context context, Device.Data device, Key.Data key) {
        this.context = context;
        this.key = key;
        this.event = new Key.UnlockLogEvent();
        this.event.setUnlockZuid(Utils.generateUnlockZuid().asHex());
        this.event.setDeviceZuid(device.id());
        this.event.setKeyType(Key.Type.KEY_SALTO.ordinal());
        this.event.setDoorZuid(key.getDoorIds()[0]);
        this.event.setKeyZuid(key.getId());
    }

    @Override
    public void onFailure(JustinException e) {
        // The error code is translated to a Dortanex code, but the timeout check below uses the raw
        // Salto code.
        unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(e.getErrorCode()));
        unlockResult.setErrorMessage(e.getMessage());
        // 410 is the Salto SDK timeout code
        if (e.getErrorCode() != 410) {
            unlockResult.setUnlockState(UnlockState.FAILED);
        } else {
            unlockResult.setUnlockState(UnlockState.TIMEOUT);
        }
    }

    @Override
    public void onPeripheralFound() {
        // LOCK_FOUND only records progress; the final state comes later from onSuccess or
        // onFailure.
        unlockResult.setUnlockState(UnlockState.LOCK_FOUND);
    }

    @Override
    public void onSuccess(final Result result) {

        // Only op results 2 and 3 change the state; any other value leaves it as it was, so call()
        // keeps waiting.
        switch (result.getOpResult()) {
            case 2:
                unlockResult.setUnlockState(UnlockState.SUCCEEDED);
                break;

            case 3:
                unlockResult.setUnlockState(UnlockState.REJECTED);
                unlockResult.setErrorCode(518);
                unlockResult.setErrorMessage("AUTH_SUCCESS_ACCESS_REJECTED - Lock rejected key access for key");
                break;
        }
    }

    @Override
    public UnlockResult call() throws Exception {
        unlockResult = new UnlockResult();

        // Start looking for lock
        JustinBle.getInstance(context).startOpening(new MobileKey(key.getThirdPartyContent()), this);

        // The empty body spins without yielding until a callback ends the in-process state or the
        // thread is interrupted.
        while (!Thread.currentThread().isInterrupted() && isUnlockStateStillInProcess()) {
        }

        Log.i(TAG, "Salto unlock state is " + unlockResult.getUnlockState());
        // Update timestamp when unlock state is changed
        unlockResult.setTimestamp(System.currentTimeMillis());

        return unlockResult;
    }

    @Override
    public int translateNativeErrorCodeToDortanexErrorCode(int errorCode) {
        // Maps Salto SDK error codes to Dortanex error codes
        switch (errorCode) {
            case 400:
            case 406:
            case 409:
                return 503;
            case 401:
                return 506;
            case 403:
            case 404:
            case 405:
            case 500:
            case 502:
                return 507;
            case 407:
                return 521;
            case 410:
                return 504;
            case 411:
            case 412:
            case 413:
                return 505;
            case 414:
                return 518;
            case 501:
                return 522;
            default:
                return 501;
        }

    }
}
