package com.oblevex.justinmobile.sdk.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.oblevex.justinmobile.obscured.ConnectionState;
import com.oblevex.justinmobile.obscured.NonRwStackCoordinator;
import com.oblevex.justinmobile.obscured.ResultCallback;
import com.oblevex.justinmobile.obscured.StackResponse;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

/**
 * Stand-in for the JustIN mobile SDK's BLE facade (outside code). startOpening finds the lock in
 * radio range (BleLock, a device stand-in), links to it (JustinBleService) and runs the SDK's
 * NonRwStackCoordinator with the key over that link; its result goes to the callbacks on the main
 * thread. With no answer within OPENING_TIMEOUT_MS the opening fails with 410.
 */
public class JustinBle {

    public static final long OPENING_TIMEOUT_MS = 10000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private JustinBle(Context context) {
        this.context = context.getApplicationContext();
    }

    public static JustinBle getInstance(Context context) {
        return new JustinBle(context);
    }

    public void startOpening(MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks) throws JustinException {
        final Opening opening = new Opening(key, callbacks);
        handler.post(opening::scan);
        handler.postDelayed(opening.timeout, OPENING_TIMEOUT_MS);
    }

    private final class Opening implements ResultCallback {
        private final MobileKey key;
        private final IJustinBleResultAndDiscoverCallbacks callbacks;
        private final ConnectionState connectionState = new ConnectionState();
        private JustinBleService link;
        private NonRwStackCoordinator coordinator;
        private boolean finished;
        private final Runnable timeout = this::expire;

        Opening(MobileKey key, IJustinBleResultAndDiscoverCallbacks callbacks) {
            this.key = key;
            this.callbacks = callbacks;
        }

        void scan() {
            final BleLock lock = BleLock.inRange();
            if (lock == null) {
                return; // nothing found: the timeout ends the opening
            }
            callbacks.onPeripheralFound();
            link = new JustinBleService(context, lock);
            link.connect();
            connectionState.setConnected(true);
            coordinator = new NonRwStackCoordinator(context, link, this, connectionState);
            coordinator.initWithKey(key);
        }

        void expire() {
            if (!finished) {
                finished = true;
                if (coordinator != null) {
                    coordinator.onStop();
                    link.disconnect();
                }
                callbacks.onFailure(new JustinException(410));
            }
        }

        @Override
        public void onResult(StackResponse response) {
            if (finish()) {
                callbacks.onSuccess(new Result(response.getStatus()));
            }
        }

        @Override
        public void onResult(JustinException exception, boolean retryAllowed) {
            if (finish()) {
                callbacks.onFailure(exception);
            }
        }

        private boolean finish() {
            if (finished) {
                return false;
            }
            finished = true;
            handler.removeCallbacks(timeout);
            link.disconnect();
            return true;
        }
    }
}
