package com.dortanex.sdk.keystore.kaba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.dortanex.zdk.DortanexManager;
import com.dortanex.zdk.ErrorType;
import com.dortanex.zdk.Key;
import com.dortanex.zdk.ZDK;
import com.dortanex.zdk.ZDKErrorType;
import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.TelmerexMobileSdkManagerImpl;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.r.DeploymentStoreImpl;
import com.telmerex.reader.LockReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SdkRoutes;
import standin.StandInServer;
import standin.State;
import standin.TelmerexRoutes;

/**
 * A Kaba key as the app uses it: the SDK's key sync sets up the device's KABA keystore at the
 * Telmerex backend, and unlocking the key opens the door whose lock reader holds its file.
 */
@RunWith(RobolectricTestRunner.class)
public class KabaKeyHandlerTest {
    private static final String SITE = "5000000000000000000000000000000A";
    private static final String DOOR = "D0000000000000000000000000000101";
    private static final int KEY_KABA = 1;
    private static final int ACTIVE = 2;

    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The Telmerex manager and the keystore handlers live for the process; each test starts afresh.
        Field instance = TelmerexMobileSdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field handlers = KabaKeyHandler.class.getDeclaredField("instantiatedkeyHandlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        System.setProperty(ZDK.SERVER_SETTING, server.url());
        System.setProperty(KabaKeyHandler.TELMEREX_SERVER_SETTING, server.url() + "/telmerex");
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aKabaKeyRegistersItsKeystoreSyncsItsFileAndOpensItsDoor() {
        DortanexManager manager = setupWithKabaKey();
        JsonObject file = TelmerexRoutes.fileForDoor(server.state(), "Room 101");
        String zuid = file.getAsJsonObject("metadata").get("UID").getAsString();

        List<Key> keys = fetchKeys(manager);

        assertEquals(1, keys.size());
        assertEquals(Key.LockVendor.Kaba, keys.get(0).getLockVendor());
        // The keystore's file went up with the key sync as a local key.
        JsonObject localKey = server.state().list("syncs").get(0).getAsJsonObject()
                .getAsJsonArray("local_keys").get(0).getAsJsonObject();
        assertEquals(zuid, State.text(localKey, "dortanex_key_zuid"));
        assertEquals("888D3F7E", State.text(localKey, "third_party_key_identifier"));
        assertEquals("2030-06-01T15:00:00Z", State.text(localKey, "dtstart"));

        assertEquals("opened", unlockAt(manager.getKeyByZuid(zuid), new LockReader(file, 3100)));
    }

    @Test
    public void aKabaKeyIsRefusedAtAnotherDoorAndTimesOutWithoutReader() {
        DortanexManager manager = setupWithKabaKey();
        String zuid = TelmerexRoutes.fileForDoor(server.state(), "Room 101").getAsJsonObject("metadata").get("UID").getAsString();
        fetchKeys(manager);
        Key key = manager.getKeyByZuid(zuid);

        assertSame(ZDKErrorType.UNLOCK_REJECTED,
                unlockAt(key, new LockReader(TelmerexRoutes.fileForDoor(server.state(), "Room 102"), 3100)));
        assertSame(ZDKErrorType.TIME_OUT_ERROR, unlockAt(key, null));
    }

    /**
     * Sets up the SDK; the server gives the device the KABA keystore of the data file and a KEY_KABA
     * key to Room 101, whose zuid and file id are those of the wallet's Room 101 file.
     */
    private DortanexManager setupWithKabaKey() {
        AtomicReference<DortanexManager> manager = new AtomicReference<>();
        ZDK.setup(context, "Brivilix", "test", new ZDK.OnSetupListener() {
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
        State state = server.state();
        synchronized (state) {
            JsonObject device = state.list("accounts").get(0).getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject();
            device.getAsJsonArray("third_party_keystores").add(state.list("keystores").get(0));
            JsonObject file = TelmerexRoutes.fileForDoor(state, "Room 101");
            JsonObject key = SdkRoutes.createKey(state, manager.get().getDeviceZuid(), SITE, KEY_KABA, ACTIVE, DOOR);
            key.add("key_zuid", file.getAsJsonObject("metadata").get("UID"));
            key.getAsJsonObject("key_details").addProperty("keystore_id", 77);
            key.getAsJsonObject("key_details").add("third_party_key_identifier", file.get("file_id"));
        }
        return manager.get();
    }

    private List<Key> fetchKeys(DortanexManager manager) {
        AtomicReference<List<Key>> keys = new AtomicReference<>();
        manager.fetchKeys(new DortanexManager.OnFetchKeysListener() {
            @Override
            public void onFetchKeysFinished(List<Key> fetched) {
                keys.set(fetched);
            }

            @Override
            public void onFetchKeysFailed(ErrorType errorType, List<Key> fetched) {
                fail("key sync failed: " + errorType.getMessage());
            }
        });
        await(() -> keys.get() != null);
        return keys.get();
    }

    /**
     * Unlocks the key; once the phone is connectable the reader (if any) comes within range. The
     * phone stops being connectable again afterwards.
     */
    private Object unlockAt(Key key, LockReader reader) {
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
        await(() -> DeploymentStoreImpl.inRange(TransportType.BLE) != null);
        if (reader != null) {
            try {
                reader.approach().join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        }
        await(() -> outcome.get() != null);
        try {
            TelmerexMobileSdkManagerFactory.getInstance(context).deactivateRfInterface(RfInterface.BLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return outcome.get();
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
