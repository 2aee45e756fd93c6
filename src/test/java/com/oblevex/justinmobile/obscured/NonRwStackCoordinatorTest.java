/*
 * Drives the BLE singleton's opening flow against a lock placed in range, and writes each callback
 * into a shared builder so a single string shows the order of events. open clears the builder,
 * starts opening with the given key data, and idles the main looper so callbacks posted there run
 * before the text is read. The After method takes the lock out of range again so later tests start
 * without one.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.oblevex.justinmobile.sdk.ble.BleLock;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NonRwStackCoordinatorTest {

    private static final String KEY = "0110" + "00112233445566778899AABBCCDDEEFF";

    private final StringBuilder events = new StringBuilder();

    private final IJustinBleResultAndDiscoverCallbacks callbacks = new IJustinBleResultAndDiscoverCallbacks() {
        @Override
        public void onFailure(JustinException e) {
            events.append("failure ").append(e.getErrorCode());
        }

        @Override
        public void onPeripheralFound() {
            events.append("found, ");
        }

        @Override
        public void onSuccess(Result result) {
            events.append("op result ").append(result.getOpResult());
        }
    };

    private String open(String keyData) throws JustinException {
        events.setLength(0);
        JustinBle.getInstance(RuntimeEnvironment.getApplication()).startOpening(new MobileKey(keyData), callbacks);
        // Callbacks posted to the main looper have not run until it is idled; without this, the
        // returned string would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void keyWithoutSecretFailsAsInvalidKey() throws JustinException {
        BleLock.setInRange(new BleLock(KEY));

        // The peripheral must be reported found before onFailure gives error code 402 for the key
        // data "0504CAFEBABE", which the test name calls a key without a secret.
        assertEquals("found, failure 402", open("0504CAFEBABE"));
    }

    @After
    public void leaveRange() {
        BleLock.setInRange(null);
    }
}
