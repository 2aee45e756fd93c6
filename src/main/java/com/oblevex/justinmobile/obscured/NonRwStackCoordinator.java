/*
 * Runs one BLE exchange for a mobile key through a BleStack. initWithKey stores the key, creates
 * the stack, re-registers a broadcast receiver and turns on notifications for a characteristic of
 * the first GATT service. Each ACTION_DATA_AVAILABLE broadcast carries hex data; writeStackData
 * feeds it to stack.process and writes the returned bytes to a second characteristic of that same
 * service. A disconnect, any processing error, or onStop while connected calls resetStack.
 * resetStack clears the stack and receiver, reports the outcome through deliverResult and clears
 * the connection flags.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.google.common.base.Optional;
import com.oblevex.justinmobile.sdk.ble.JustinBleService;
import com.oblevex.justinmobile.sdk.common.OpResult;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;

import java.util.List;
import java.util.UUID;

/**
 * Acts as the StackListener and KeyProvider for its own BleStack, which is why initWithKey passes
 * this twice to the stack constructor.
 */
public class NonRwStackCoordinator extends BaseBleCommand implements StackListener, KeyProvider {

    /**
     * A null value means no exchange is running, and writeStackData refuses data in that state.
     */
    private BleStack stack;

    private Logger logger = LoggerFactory.getLogger(NonRwStackCoordinator.class);

    private ResultCallback callback;

    /**
     * deliverResult reports this code only when the result tag carries no status. The catch blocks
     * in writeStackData overwrite it before calling resetStack.
     */
    private int errorCode = 400;

    public NonRwStackCoordinator(final Context context, final JustinBleService bleService, final ResultCallback callback,
              final ConnectionState connectionState) {
        super(context, bleService, connectionState);
        this.callback = callback;
    }

    /**
     * Does nothing when the service list is null or empty, so no data broadcasts will arrive and
     * the exchange never starts.
     */
    private void enableNotifications() {
        final Optional<List<BluetoothGattService>> optionalServices = Optional
                .fromNullable(bleService.getSupportedGattServices());
        if (optionalServices.isPresent() && optionalServices.get().size() >= 1) {
            BluetoothGattCharacteristic characteristic = optionalServices.get().get(0).getCharacteristic(UUID
                    .fromString("B6E60002-E2E3-BC82-4C72-929D0D29CA17"));
            bleService.enableCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * deliverResult runs while the connection flags still hold their old values. Those flags are
     * cleared only afterwards.
     */
    private void resetStack() {
        stack = null;
        unregisterReceiver();
        deliverResult();
        connectionState.setConnected(false);
        connectionState.setReady(false);
    }

    private void registerReceiver() {
        // The receiver is built once and reused on later calls. initWithKey unregisters it before
        // calling this method, so it is never registered twice.
        if (gattReceiver == null) {
            gattReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any broadcast is rejected with 407 while the connection is not marked
                    // connected. The connected branch below can therefore only run when the flag
                    // is already true.
                    if (!connectionState.isConnected()) {
                        callback.onResult(new JustinException(407), false);
                        return;
                    }
                    String action = intent.getAction();
                    if (ActionFilters.ACTION_GATT_CONNECTED.equals(action)) {
                        logger.debug("ACTION_GATT_CONNECTED received");
                        connectionState.setConnected(true);
                    } else if (ActionFilters.ACTION_GATT_DISCONNECTED.equals(action)) {
                        logger.debug("ACTION_GATT_DISCONNECTED received");
                        resetStack();
                    } else if (ActionFilters.ACTION_GATT_WROTE_DESCRIPTOR.equals(action)) {
                        logger.debug("ACTION_GATT_WROTE_DESCRIPTOR received");
                    } else if (ActionFilters.ACTION_DATA_AVAILABLE.equals(action)) {
                        String stackHex = intent.getStringExtra(ActionFilters.EXTRA_DATA);
                        logger.debug("ACTION_DATA_AVAILABLE: " + stackHex);
                        writeStackData(stackHex);
                    } else if (ActionFilters.ACTION_DATA_WRITE_FINISHED.equals(action)) {
                        logger.debug("ACTION_DATA_WRITE_FINISHED");
                        // Ends the pending state that initWithKey sets to true.
                        writePending = false;
                    }
                }
            };
        }
        context.registerReceiver(gattReceiver, ActionFilters.createFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        // resetStack clears the connected flag, so a stop after a disconnect does not deliver a
        // second result.
        if (connectionState.isConnected()) {
            resetStack();
        }
    }

    private void writeStackData(final String hexInput) {
        try {
            // Data arriving after a reset, when stack is null, ends up as error 413.
            if (stack == null) {
                throw new StackException("StackCoordinator error: NO stack initialized");
            }
            if (!HexUtils.isHex(hexInput)) {
                throw new StackException("StackCoordinator error: Received non-hex data!");
            }
            final byte[] result = stack.process(HexUtils.toBytes(hexInput));
            final Optional<List<BluetoothGattService>> optionalServices = Optional
                    .fromNullable(bleService.getSupportedGattServices());
            if (!optionalServices.isPresent() || optionalServices.get().size() < 1) {
                throw new Exception("Gatt service not found");
            }
            final BluetoothGattCharacteristic characteristic = optionalServices.get().get(0).getCharacteristic(UUID
                    .fromString("B6E60003-E2E3-BC82-4C72-929D0D29CA17"));
            // If the characteristic is missing, getCharacteristic returns null. setValue then
            // throws, the generic catch handles it, and the reported code is 413.
            characteristic.setValue(result);
            if (!bleService.writeCharacteristic(characteristic)) {
                throw new StackException("StackCoordinator error: Couldn't write BLE characteristic");
            }
        } catch (final StackException e) {
            logger.error("Unrecoverable stack error: " + e.getLocalizedMessage());
            setErrorCode(413);
            resetStack();
        } catch (final UnknownStackVersionException e) {
            logger.error("Unknown stack version identified");
            setErrorCode(412);
            resetStack();
        } catch (final InvalidKeyException e) {
            logger.error("Invalid key: " + e.getLocalizedMessage());
            setErrorCode(402);
            resetStack();
        } catch (final Exception e) {
            logger.error("Unknown BLE error");
            setErrorCode(413);
            resetStack();
        }
    }

    @Override
    public void deliverResult() {
        // The status comes from the RESULT tag that the stack stored in mobileKey. If there is no
        // status, the callback gets errorCode together with the retry flag from isRetryAllowed.
        final byte[] rawResult = mobileKey.getKeyTag(new KeyTag(KeyTag.RESULT)).getValue();
        final StackResponse response = new StackResponse(rawResult);
        if (response.getStatus() != null) {
            final OpResult.Group group = OpResult.getGroup(response.getStatus().byteValue());
            // A status in the ACCEPTED or REJECTED group is passed on as a response. Otherwise a
            // status of 5 maps to 402, a status of 1 maps to 414 and any other value maps to 400,
            // each reported with no retry.
            if (group == OpResult.Group.ACCEPTED || group == OpResult.Group.REJECTED) {
                callback.onResult(response);
            }
            else{
                switch (response.getStatus()) {
                    case 5: // invalid key
                        callback.onResult(new JustinException(402),
                                false);
                        break;
                    case 1:
                        callback.onResult(new JustinException(414),
                                false);
                        break;
                    default:
                        callback.onResult(new JustinException(400),
                                false);
                        break;
                }
            }
        } else {
            callback.onResult(new JustinException(errorCode), isRetryAllowed());
        }
    }

    @Override
    public String[] getSupportedStackVersions() {
        // This coordinator reports exactly one supported stack version.
        return new String[]{"0200"};
    }

    @Override
    public void initWithKey(MobileKey key) {
        this.mobileKey = key;
        this.writePending = true;
        // Any stack left over from an earlier call is replaced here. The receiver is then set up
        // again before notifications are enabled.
        stack = new BleStack(this, this);
        unregisterReceiver();
        registerReceiver();
        enableNotifications();
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public MobileKey getMobileKey() {
        return mobileKey;
    }

    @Override
    public Pair<MobileKey, Boolean> parseKey(final String keyData) {
        // Only the key passed to initWithKey is used; parsing key strings always fails here.
        throw new UnsupportedOperationException("This version only supports non rw keys");
    }
}
