package com.dortanex.zdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortanex.sdk.Request;
import com.dortanex.sdk.domain.Device;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SdkRoutes;
import standin.StandInServer;
import standin.State;

/**
 * The SDK's jobs as the app calls them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDKTest {
    private static final String SITE = "5000000000000000000000000000000A";
    private static final String DOOR = "D0000000000000000000000000000101";
    private static final int KEY_DORTANEX_V2 = 5;
    private static final int ACTIVE = 2;
    private static final int REVOKED = 4;

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        System.setProperty(ZDK.SERVER_SETTING, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void setupGivesTheDeviceZuidTheServerMadeForThisDevice() {
        DortanexManager manager = setup();

        JsonObject account = server.state().list("accounts").get(0).getAsJsonObject();
        JsonObject device = account.getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(State.text(device, "device_zuid"), manager.getDeviceZuid());
    }

    @Test
    public void fetchKeysStoresThisDevicesKeysInTheVault() {
        DortanexManager manager = setup();
        String active = createKey(manager, ACTIVE);
        String revoked = createKey(manager, REVOKED);
        SdkRoutes.createKey(server.state(), State.newZuid(), SITE, KEY_DORTANEX_V2, ACTIVE, DOOR);

        assertEquals(Set.of(active, revoked), zuids(fetchKeys(manager)));
        assertEquals(Set.of(active, revoked), zuids(manager.getKeys()));
        Key key = manager.getKeyByZuid(active);
        assertEquals(active, key.getZuid());
        assertEquals(Key.State.Active, key.getState());
        assertEquals(Key.State.Revoked, manager.getKeyByZuid(revoked).getState());
    }

    @Test
    public void aFetchWhileAnotherRunsIsToldTheServiceIsBusy() {
        DortanexManager manager = setup();
        AtomicReference<List<Key>> first = new AtomicReference<>();
        AtomicReference<ErrorType> busy = new AtomicReference<>();
        manager.fetchKeys(keysListener(first, busy));

        fetchKeysTo(manager, keysListener(new AtomicReference<>(), busy));

        assertSame(ZDKErrorType.SERVICE_BUSY, busy.get());
        await(() -> first.get() != null);
    }

    @Test
    public void unlockOfAnActiveOnlineKeyOpensAndIsLogged() {
        DortanexManager manager = setup();
        String zuid = createKey(manager, ACTIVE);
        fetchKeys(manager);

        assertEquals("opened", unlock(manager.getKeyByZuid(zuid)));

        JsonObject unlock = server.state().list("unlocks").get(0).getAsJsonObject();
        assertEquals(DOOR, State.text(unlock, "door_zuid"));
        JsonObject logged = awaitLogged();
        assertEquals(zuid, State.text(logged, "key_zuid"));
        assertEquals(com.dortanex.sdk.domain.Key.UnlockLogEvent.LogUnlockState.SUCCESS.ordinal(), logged.get("state").getAsInt());
    }

    @Test
    public void unlockOfARevokedOrUnknownKeyFailsWithUnlockError() {
        DortanexManager manager = setup();
        String revoked = createKey(manager, REVOKED);
        String unknown = createKey(manager, ACTIVE);
        fetchKeys(manager);
        server.state().list("keys").remove(1);

        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(revoked)));
        assertEquals(com.dortanex.sdk.domain.Key.UnlockLogEvent.LogUnlockState.ERROR.ordinal(), awaitLogged().get("state").getAsInt());
        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(unknown)));
    }

    @Test
    public void cachePoliciesChooseBetweenTheServerAndTheStore() {
        setup();
        assertTrue(failure(Device.getDevice().fromLocalStore()).getMessage().startsWith("No content: (CACHED_ONLY)"));
        Device.Data fetched = result(Device.getDevice().fromLocalStoreFallbackToNetwork());
        server.stop();

        assertNotNull(failure(Device.getDevice().fromNetwork()));
        assertEquals(fetched.id(), result(Device.getDevice().fromNetworkFallbackToLocalStore()).id());
        assertEquals(fetched.id(), result(Device.getDevice().fromLocalStore()).id());
    }

    private DortanexManager setup() {
        AtomicReference<DortanexManager> manager = new AtomicReference<>();
        ZDK.setup(RuntimeEnvironment.getApplication(), "Brivilix", "test", new ZDK.OnSetupListener() {
            @Override
            public void onSetupComplete(DortanexManager dortanexManager) {
                manager.set(dortanexManager);
            }

            @Override
            public void onSetupFailed(ErrorType errorType) {
                fail("setup failed: " + errorType.getMessage());
            }
        });
        await(() -> manager.get() != null);
        return manager.get();
    }

    private String createKey(DortanexManager manager, int state) {
        return State.text(SdkRoutes.createKey(server.state(), manager.getDeviceZuid(), SITE, KEY_DORTANEX_V2, state, DOOR), "key_zuid");
    }

    private List<Key> fetchKeys(DortanexManager manager) {
        AtomicReference<List<Key>> keys = new AtomicReference<>();
        fetchKeysTo(manager, keysListener(keys, new AtomicReference<>()));
        return keys.get();
    }

    private void fetchKeysTo(DortanexManager manager, DortanexManager.OnFetchKeysListener listener) {
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        manager.fetchKeys(new DortanexManager.OnFetchKeysListener() {
            @Override
            public void onFetchKeysFinished(List<Key> keys) {
                listener.onFetchKeysFinished(keys);
                done.set(true);
            }

            @Override
            public void onFetchKeysFailed(ErrorType errorType, List<Key> keys) {
                listener.onFetchKeysFailed(errorType, keys);
                done.set(true);
            }
        });
        await(done::get);
    }

    private static DortanexManager.OnFetchKeysListener keysListener(AtomicReference<List<Key>> keys, AtomicReference<ErrorType> error) {
        return new DortanexManager.OnFetchKeysListener() {
            @Override
            public void onFetchKeysFinished(List<Key> fetched) {
                keys.set(fetched);
            }

            @Override
            public void onFetchKeysFailed(ErrorType errorType, List<Key> fetched) {
                error.set(errorType);
            }
        };
    }

    private Object unlock(Key key) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        key.unlock(new Key.OnUnlockListener() {
            @Override
            public void onUnlock() {
                outcome.set("opened");
            }

            @Override
            public void onUnlockFailed(ErrorType errorType) {
                outcome.set(errorType);
            }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    private JsonObject awaitLogged() {
        await(() -> server.state().list("unlock_log").size() > 0);
        return server.state().list("unlock_log").get(server.state().list("unlock_log").size() - 1).getAsJsonObject();
    }

    private static Set<String> zuids(List<Key> keys) {
        Set<String> zuids = new HashSet<>();
        for (Key key : keys) {
            zuids.add(key.getZuid());
        }
        return zuids;
    }

    private static <T> T result(Request<T> request) {
        List<T> results = new ArrayList<>();
        request.withSuccessListener(value -> results.add(value));
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    private static Throwable failure(Request<?> request) {
        List<Throwable> failures = new ArrayList<>();
        request.withErrorListener(error -> failures.add(error));
        await(() -> !failures.isEmpty());
        return failures.get(0);
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
