package com.dortanex.sdk.keystore.salto;

import static com.dortanex.zdk.StandInRule.DOOR;
import static com.dortanex.zdk.StandInRule.SITE;
import static com.dortanex.zdk.StandInRule.await;
import static com.dortanex.zdk.StandInRule.fetchKeys;
import static com.dortanex.zdk.StandInRule.result;
import static com.dortanex.zdk.StandInRule.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dortanex.sdk.domain.Device;
import com.dortanex.sdk.domain.Key;
import com.dortanex.sdk.internal.HelperLocator;
import com.dortanex.sdk.keystore.UnlockResult;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.StandInRule;
import com.dortanex.zdk.ZDKErrorType;
import com.google.gson.JsonObject;
import com.oblevex.justinmobile.sdk.ble.BleLock;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import standin.SdkRoutes;
import standin.State;

/**
 * A Salto key of the stand-in server, unlocked at the stand-in lock as the app does it and through
 * the blocking callable.
 */
@RunWith(RobolectricTestRunner.class)
public class SaltoUnlockTest {
    private static final int KEY_SALTO = 3;
    private static final int ACTIVE = 2;
    /** JustIN key data: tag 01, the key's 16-byte secret. */
    private static final String KEY_DATA = "0110" + "00112233445566778899AABBCCDDEEFF";
    private static final String OTHER_KEY_DATA = "0110" + "FFEEDDCCBBAA99887766554433221100";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private String zuid;

    @Before
    public void createASaltoKey() {
        // The key is made for this device's zuid, so the fetch below hands it on.
        JsonObject key = SdkRoutes.createKey(standIn.server.state(), standIn.manager.getDeviceZuid(), SITE, KEY_SALTO, ACTIVE, DOOR);
        // The key's content is written into the server's JSON after creation but before the fetch,
        // so the key the SDK fetches carries KEY_DATA.
        key.getAsJsonObject("key_details").addProperty("third_party_content", KEY_DATA);
        zuid = State.text(key, "key_zuid");
        // Without this fetch, getKeyByZuid finds nothing and keyData() has no stored record under
        // "/v3/keys/" plus the zuid.
        fetchKeys(standIn.manager);
    }

    @After
    public void takeTheLockAway() {
        // The lock in range is static, so a lock left here would still be found by the next test.
        BleLock.setInRange(null);
    }

    @Test
    public void saltoKeyOpensItsLockAndIsLogged() {
        BleLock.setInRange(new BleLock(KEY_DATA));

        assertEquals("opened", unlock(standIn.manager.getKeyByZuid(zuid)));
        // The log reaches the server after unlock has reported, so the test runs the looper until
        // an entry appears.
        await(() -> standIn.server.state().list("unlock_log").size() > 0);
        JsonObject logged = standIn.server.state().list("unlock_log").get(0).getAsJsonObject();
        assertEquals(zuid, State.text(logged, "key_zuid"));
        // The server stores the log state as the enum's ordinal.
        assertEquals(Key.UnlockLogEvent.LogUnlockState.SUCCESS.ordinal(), logged.get("state").getAsInt());
    }

    @Test
    public void aRefusedKeyAndATimeoutFailWithTheirErrorTypes() {
        com.dortanex.zdk.Key key = standIn.manager.getKeyByZuid(zuid);

        // A lock holding different key data refuses the key.
        BleLock.setInRange(new BleLock(OTHER_KEY_DATA));
        assertSame(ZDKErrorType.UNLOCK_REJECTED, unlock(key));
        // With no lock in range the attempt can only time out.
        BleLock.setInRange(null);
        assertSame(ZDKErrorType.TIME_OUT_ERROR, unlock(key));
    }

    @Test
    public void theCallableReturnsTheSameResults() throws Exception {
        BleLock.setInRange(new BleLock(KEY_DATA));
        // A success carries error code 0, so call() gives just the state name.
        assertEquals("SUCCEEDED", call());
        BleLock.setInRange(new BleLock(OTHER_KEY_DATA));
        assertEquals("REJECTED " + ZDKErrorType.UNLOCK_REJECTED.getCode(), call());
        BleLock.setInRange(null);
        assertEquals("TIMEOUT " + ZDKErrorType.TIME_OUT_ERROR.getCode(), call());
    }

    @Test
    public void nativeErrorCodesMapAlikeInBothForms() {
        // Each pair is a native code and the code it must map to; for {401, 506}, translate
        // returns 506 and the handler reports an ErrorType whose code is "506".
        int[][] nativeToDortanex = {{400, 503}, {406, 503}, {409, 503}, {401, 506}, {403, 507}, {404, 507}, {405, 507},
                {500, 507}, {502, 507}, {407, 521}, {410, 504}, {411, 505}, {412, 505}, {413, 505}, {414, 518},
                {501, 522}, {402, 501}, {408, 501}};
        // This callable is never run; it is only used for its translate method.
        SaltoUnlockCallable callable = new SaltoUnlockCallable(RuntimeEnvironment.getApplication(), device(), keyData());
        SaltoUnlockHandler handler = new SaltoUnlockHandler();
        handler.setContext(RuntimeEnvironment.getApplication());
        List<Object> reported = new ArrayList<>();
        // Unlocking first hands the handler the listener that its later onFailure calls report
        // through.
        handler.unlock(device(), keyData(), listener(reported::add));

        for (int[] codes : nativeToDortanex) {
            assertEquals(codes[1], callable.translateNativeErrorCodeToDortanexErrorCode(codes[0]));
            handler.onFailure(new JustinException(codes[0]));
            // Only the newest report is checked, so each code in the loop is matched against its
            // own failure.
            assertEquals(String.valueOf(codes[1]), ((ErrorType) reported.get(reported.size() - 1)).getCode());
        }
    }

    private String call() throws Exception {
        // The FutureTask runs the callable on a new thread, while await on this thread keeps the
        // main looper moving; a bare get() would block that looper.
        FutureTask<UnlockResult> attempt = new FutureTask<>(new SaltoUnlockCallable(RuntimeEnvironment.getApplication(), device(), keyData()));
        new Thread(attempt).start();
        await(attempt::isDone);
        UnlockResult result = attempt.get();
        // For example, a rejection becomes "REJECTED " plus its code, and a timeout becomes
        // "TIMEOUT " plus its code.
        return result.getUnlockState() + (result.getErrorCode() != 0 ? " " + result.getErrorCode() : "");
    }

    /**
     * This gives the same outcomes as StandInRule.unlock: "opened" on success, the ErrorType on
     * failure.
     */
    private static com.dortanex.zdk.Key.OnUnlockListener listener(Consumer<Object> outcome) {
        return new com.dortanex.zdk.Key.OnUnlockListener() {
            @Override
            public void onUnlock() {
                outcome.accept("opened");
            }

            @Override
            public void onUnlockFailed(ErrorType errorType) {
                outcome.accept(errorType);
            }
        };
    }

    private Key.Data keyData() {
        // Reads the key data that fetchKeys stored.
        return HelperLocator.keyStorage().get("/v3/keys/" + zuid, Key.Data.class);
    }

    private static Device.Data device() {
        // Blocks, running the looper, until the device data comes from the store or, failing that,
        // from the network.
        return result(Device.getDevice().fromLocalStoreFallbackToNetwork());
    }
}
