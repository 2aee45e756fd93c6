/*
 * Runs Salto Bluetooth LE unlocks directly, with the handler itself acting as the JustinBle
 * callback. unlock() stores the key and listener, replaces unlockResult and starts the opening;
 * the callbacks later update that result, notify the listener and log an unlock event. Key,
 * listener and result are fields shared by all calls, so only one unlock is tracked at a time and
 * each new unlock replaces the previous result. setContext must be called before unlock, because
 * the context is passed to JustinBle.getInstance.
 */
package com.dortanex.sdk.keystore.salto;

import android.content.Context;

import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;
import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.keystore.AbstractUnlockHandler;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.sdk.keystore.UnlockState;
import com.dortanex.zdk.Key;

public class SaltoUnlockHandler extends AbstractUnlockHandler implements IJustinBleResultAndDiscoverCallbacks {
    private static final String TAG = SaltoUnlockHandler.class.getSimpleName();

    private Context context;
    /**
     * Must be set by unlock before any callback or failingUnlock runs, since those methods call it
     * without a null check.
     */
    private Key.OnUnlockListener listener = null;
    private UnlockResult unlockResult = new UnlockResult();
    private com.dortanex.sdk.domain.Key.Data key = null;

    /**
     * Handles a JustinException thrown synchronously by startOpening, reporting it through the
     * same listener and logging path as the asynchronous onFailure.
     */
    private void failingUnlock(String message, int errorCode) {
        final String errorMessage = "Failing unlock " + message;
        unlockResult.setTimestamp(System.currentTimeMillis());
        unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(errorCode));
        unlockResult.setErrorMessage(message);
        unlockResult.setUnlockState(UnlockState.FAILED);
        // The listener receives the error type of the translated code; for example, raw 401
        // becomes 506.
        listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));

        // create unlock event and log it
        logUnlockAttempt(createUnlockLogEvent(unlockResult, key));
    }

    @Override
    public void onFailure(final JustinException e) {
        // set unlock state, result and message, and notify the callback method
        unlockResult.setErrorCode(translateNativeErrorCodeToDortanexErrorCode(e.getErrorCode()));
        unlockResult.setErrorMessage(e.getMessage());
        // 410 is the Salto SDK timeout code
        if (e.getErrorCode() != 410) {
            unlockResult.setUnlockState(UnlockState.FAILED);
        } else {
            unlockResult.setUnlockState(UnlockState.TIMEOUT);
        }
        listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));
        // create unlock event and log it
        logUnlockAttempt(createUnlockLogEvent(unlockResult, key));
    }

    @Override
    public void onPeripheralFound() {
        // Records progress only; neither the listener nor the log is touched here.
        unlockResult.setUnlockState(UnlockState.LOCK_FOUND);
    }

    @Override
    public void onSuccess(final Result result) {

        // Values other than 2 and 3 notify no listener but still reach the log call below.
        switch (result.getOpResult()) {
            case 2:
                unlockResult.setUnlockState(UnlockState.SUCCEEDED);
                unlockResult.setErrorMessage("Open");

                listener.onUnlock();
                break;

            case 3:
                unlockResult.setUnlockState(UnlockState.REJECTED);
                unlockResult.setErrorCode(518);
                unlockResult.setErrorMessage("AUTH_SUCCESS_ACCESS_REJECTED - Lock rejected key access for key");
                listener.onUnlockFailed(getErrorTypeFromErrorCode(unlockResult.getErrorCode()));
                break;
        }
        // Logs on every onSuccess, whatever the op result.
        logUnlockAttempt(createUnlockLogEvent(unlockResult, this.key));
    }


    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void stopUnlock(Device.Data device, com.dortanex.sdk.domain.Key.Data key) {
        // Only the recorded state changes; no JustinBle call is made, and the device and key
        // arguments are unused.
        if (unlockResult != null) {
            unlockResult.setUnlockState(UnlockState.NOT_STARTED);
        }
    }

    @Override
    public void unlock(Device.Data device, com.dortanex.sdk.domain.Key.Data key, Key.OnUnlockListener listener) {
        // store the key and the listener in fields and start the unlock
        this.listener = listener;
        this.key = key;

        unlock();
    }

    private void unlock() {
        // A fresh result for each attempt keeps the previous attempt's state and codes out of this
        // one.
        unlockResult = new UnlockResult();

        try {
            // Start looking for lock
            JustinBle.getInstance(context).startOpening(new MobileKey(key.getThirdPartyContent()), this);

            // Set only after startOpening returns without throwing; on a throw, failingUnlock
            // records FAILED instead.
            unlockResult.setUnlockState(UnlockState.STARTED);
        } catch (JustinException ex) {
            failingUnlock(ex.getLocalizedMessage(), ex.getErrorCode());
        }
    }

    /**
     * Same mapping as in the callable: each listed Salto code maps to a fixed Dortanex code, and
     * anything else, including 0, maps to 501.
     */
    private int translateNativeErrorCodeToDortanexErrorCode(int errorCode) {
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
