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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NonRwStackCoordinatorTest {

    private static final String KEY = "0110" + "00112233445566778899AABBCCDDEEFF";
    private static final String OTHER_KEY = "0110" + "FFEEDDCCBBAA99887766554433221100";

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
        shadowOf(Looper.getMainLooper()).idle();
        return events.toString();
    }

    @Test
    public void lockOpensForItsKeyAndRefusesOtherKeyData() throws JustinException {
        BleLock.setInRange(new BleLock(KEY));

        assertEquals("found, op result 2", open(KEY));
        assertEquals("found, op result 3", open(OTHER_KEY));
    }

    @Test
    public void keyWithoutSecretFailsAsInvalidAndNoLockInRangeTimesOut() throws JustinException {
        BleLock.setInRange(new BleLock(KEY));
        assertEquals("found, failure 402", open("0504CAFEBABE"));

        BleLock.setInRange(null);
        assertEquals("", open(KEY));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(JustinBle.OPENING_TIMEOUT_MS));
        assertEquals("failure 410", events.toString());
    }
}
