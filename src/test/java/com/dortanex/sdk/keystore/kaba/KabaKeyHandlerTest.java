package com.dortanex.sdk.keystore.kaba;

import static com.dortanex.zdk.StandInRule.DOOR;
import static com.dortanex.zdk.StandInRule.SITE;
import static com.dortanex.zdk.StandInRule.await;
import static com.dortanex.zdk.StandInRule.fetchKeys;
import static com.dortanex.zdk.StandInRule.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import com.dortanex.sdk.keystore.KeyHandler;
import com.dortanex.zdk.DortanexManager;
import com.dortanex.zdk.Key;
import com.dortanex.zdk.StandInRule;
import com.dortanex.zdk.StandInRule.Outcome;
import com.dortanex.zdk.ZDKErrorType;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.TelmerexMobileSdkManagerImpl;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.r.DeploymentStoreImpl;
import com.telmerex.reader.LockReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.SdkRoutes;
import standin.State;
import standin.TelmerexRoutes;

import kotlin.Unit;

/**
 * A Kaba key as the app uses it: the SDK's key sync sets up the device's KABA keystore at the
 * Telmerex backend, and unlocking the key opens the door whose lock reader holds its file.
 */
@RunWith(RobolectricTestRunner.class)
public class KabaKeyHandlerTest {
    private static final int KEY_KABA = 1;
    private static final int ACTIVE = 2;

    @Rule
    public final StandInRule standIn = new StandInRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The Telmerex manager and the keystore handlers live for the process; each test starts afresh.
        Field instance = TelmerexMobileSdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the instance cleared, the manager is built again for this test's server setting.
        instance.set(null, null);
        Field handlers = KabaKeyHandler.class.getDeclaredField("instantiatedKeyHandlers");
        handlers.setAccessible(true);
        ((Map<?, ?>) handlers.get(null)).clear();
        System.setProperty(KabaKeyHandler.TELMEREX_SERVER_SETTING, standIn.server.url() + "/telmerex");
        // Unlocking needs Bluetooth on. One test turns it off to make the unlock fail.
        shadowOf(context.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @Test
    public void aKabaKeyRegistersItsKeystoreSyncsItsFileAndOpensItsDoor() {
        DortanexManager manager = setupWithKabaKey();
        JsonObject file = TelmerexRoutes.fileForDoor(standIn.server.state(), "Room 101");
        // setupWithKabaKey gives the key this UID as its zuid, so it finds the key after the sync.
        String zuid = file.getAsJsonObject("metadata").get("UID").getAsString();

        List<Key> keys = fetchKeys(manager);

        assertEquals(1, keys.size());
        assertEquals(Key.LockVendor.Kaba, keys.get(0).getLockVendor());
        // The keystore's file went up with the key sync as a local key.
        JsonObject localKey = standIn.server.state().list("syncs").get(0).getAsJsonObject()
                .getAsJsonArray("local_keys").get(0).getAsJsonObject();
        assertEquals(zuid, State.text(localKey, "dortanex_key_zuid"));
        // This is the file's file_id, copied into the key by setupWithKabaKey.
        assertEquals("888D3F7E", State.text(localKey, "third_party_key_identifier"));
        assertEquals("2030-06-01T15:00:00Z", State.text(localKey, "dtstart"));

        assertEquals("opened", unlockAt(manager.getKeyByZuid(zuid), new LockReader(file, 3100)));
    }

    @Test
    public void aKabaKeyIsRefusedAtAnotherDoorAndTimesOutWithoutReader() {
        DortanexManager manager = setupWithKabaKey();
        String zuid = TelmerexRoutes.fileForDoor(standIn.server.state(), "Room 101").getAsJsonObject("metadata").get("UID").getAsString();
        fetchKeys(manager);
        Key key = manager.getKeyByZuid(zuid);

        // A reader holding another door's file refuses the key.
        assertSame(ZDKErrorType.UNLOCK_REJECTED,
                unlockAt(key, new LockReader(TelmerexRoutes.fileForDoor(standIn.server.state(), "Room 102"), 3100)));
        // With no reader, the unlock times out.
        assertSame(ZDKErrorType.TIME_OUT_ERROR, unlockAt(key, null));
    }

    @Test
    public void anUnlockThatCannotStartFailsAtOnce() {
        DortanexManager manager = setupWithKabaKey();
        String zuid = TelmerexRoutes.fileForDoor(standIn.server.state(), "Room 101").getAsJsonObject("metadata").get("UID").getAsString();
        // A second Kaba key whose identifier no wallet file holds.
        JsonObject stray = SdkRoutes.createKey(standIn.server.state(), manager.getDeviceZuid(), SITE, KEY_KABA, ACTIVE, DOOR);
        // Server threads read this state, so it is changed under its lock.
        synchronized (standIn.server.state()) {
            stray.getAsJsonObject("key_details").addProperty("keystore_id", 77);
            stray.getAsJsonObject("key_details").addProperty("third_party_key_identifier", "00000000");
        }
        fetchKeys(manager);
        BluetoothAdapter bluetooth = context.getSystemService(BluetoothManager.class).getAdapter();

        // With Bluetooth off, the unlock fails at once. It is turned back on before the second
        // case, so that case fails only for the missing file.
        shadowOf(bluetooth).setEnabled(false);
        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(zuid)));
        shadowOf(bluetooth).setEnabled(true);
        // No file of the wallet has the key's identifier.
        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(State.text(stray, "key_zuid"))));
    }

    @Test
    public void aFileWithoutUidIsLeftOutOfTheKeySync() {
        DortanexManager manager = setupWithKabaKey();
        State state = standIn.server.state();
        synchronized (state) {
            for (JsonElement file : state.list("telmerex_projects").get(0).getAsJsonObject().getAsJsonArray("files")) {
                if ("Room 102".equals(State.text(file.getAsJsonObject(), "door"))) {
                    // Without a UID the file has no key zuid to sync under.
                    file.getAsJsonObject().getAsJsonObject("metadata").remove("UID");
                }
            }
        }
        fetchKeys(manager);

        // Room 101's and the spa's files went up, not Room 102's.
        assertEquals(2, state.list("syncs").get(0).getAsJsonObject().getAsJsonArray("local_keys").size());
    }

    @Test
    public void unregisterBeforeAnyOtherCallIsAnswered() {
        List<KeyHandler> handlers = new ArrayList<>();
        // The test reads the handler right after this call, so the callback must already have run.
        KabaKeyHandler.createKeyHandler(context, new Gson().fromJson(standIn.server.state().list("keystores").get(0),
                com.dortanex.sdk.domain.Key.Store.class), handler -> {
            handlers.add(handler);
            return Unit.INSTANCE;
        });
        Outcome unregistered = new Outcome();
        // Unregister is the handler's first call. error() expects the listener to be answered with
        // a failure.
        handlers.get(0).unregister(context, unregistered.as(KeyHandler.OnUnregisterListener.class));
        // This device was never registered.
        unregistered.error();
    }

    @Test
    public void aReaderAtAFileLeftActiveBeforeAnyUnlockIsNotAnswered() throws Exception {
        DortanexManager manager = setupWithKabaKey();
        fetchKeys(manager);
        // The wallet's files active and the phone connectable, as an unlock in an earlier run of the app left them.
        TelmerexMobileSdkManager telmerex = TelmerexMobileSdkManagerFactory.getInstance(context);
        for (TelmerexNeonFile file : telmerex.getAllFiles()) {
            if (file.hasFileId()) {
                // This activates the files and sets them default without any unlock by this
                // handler.
                telmerex.activateFile(file);
                telmerex.setDefault(file, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
            }
        }
        telmerex.activateRfInterface(RfInterface.BLE);
        // This handler started no unlock, so it sends the reader no request and has no answer to report.
        new LockReader(TelmerexRoutes.fileForDoor(standIn.server.state(), "Room 101"), 3100).approach().join();
        // Running the main looper's pending tasks must not report anything or throw.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SDK that the rule set up, the server now giving the device the KABA keystore of the data
     * file and a KEY_KABA key to Room 101, whose zuid and file id are those of the wallet's Room 101 file.
     */
    private DortanexManager setupWithKabaKey() {
        State state = standIn.server.state();
        // Server threads read this state, so it is changed under its lock.
        synchronized (state) {
            JsonObject device = state.list("accounts").get(0).getAsJsonObject().getAsJsonArray("devices").get(0).getAsJsonObject();
            // The device gets the data file's first keystore, so key sync sets up the KABA
            // keystore.
            device.getAsJsonArray("third_party_keystores").add(state.list("keystores").get(0));
            JsonObject file = TelmerexRoutes.fileForDoor(state, "Room 101");
            JsonObject key = SdkRoutes.createKey(state, standIn.manager.getDeviceZuid(), SITE, KEY_KABA, ACTIVE, DOOR);
            // The key's zuid and identifier are the file's UID and file_id, which ties the key to
            // Room 101's file.
            key.add("key_zuid", file.getAsJsonObject("metadata").get("UID"));
            key.getAsJsonObject("key_details").addProperty("keystore_id", 77);
            key.getAsJsonObject("key_details").add("third_party_key_identifier", file.get("file_id"));
        }
        return standIn.manager;
    }

    /**
     * Unlocks the key; once the phone is connectable the reader (if any) comes within range. The
     * phone stops being connectable again afterwards.
     */
    private Object unlockAt(Key key, LockReader reader) {
        Outcome outcome = new Outcome();
        key.unlock(outcome.as(Key.OnUnlockListener.class));
        // Waits until the unlock has made the phone connectable over BLE before the reader comes
        // near.
        await(() -> DeploymentStoreImpl.inRange(TransportType.BLE) != null);
        if (reader != null) {
            try {
                reader.approach().join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Runs the main looper 41 seconds ahead so the unlock's wait ends with no reader
            // answering.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        }
        // The outcome is read before BLE is turned off.
        Object unlocked = outcome.unlocked();
        try {
            // Turning BLE off makes the next unlockAt in the same test wait for its own unlock to
            // make the phone connectable.
            TelmerexMobileSdkManagerFactory.getInstance(context).deactivateRfInterface(RfInterface.BLE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return unlocked;
    }
}
