package com.dortanex.zdk;

import static com.dortanex.zdk.StandInRule.DOOR;
import static com.dortanex.zdk.StandInRule.SITE;
import static com.dortanex.zdk.StandInRule.await;
import static com.dortanex.zdk.StandInRule.failure;
import static com.dortanex.zdk.StandInRule.fetchKeys;
import static com.dortanex.zdk.StandInRule.result;
import static com.dortanex.zdk.StandInRule.unlock;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortanex.sdk.domain.Device;
import com.dortanex.zdk.StandInRule.Outcome;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.SdkRoutes;
import standin.State;

/**
 * The SDK's jobs as the app calls them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ZDKTest {
    /**
     * These values are passed unchanged to SdkRoutes.createKey; a key created with ACTIVE is
     * fetched as Key.State.Active, and one created with REVOKED as Key.State.Revoked.
     */
    private static final int KEY_DORTANEX_V2 = 5;
    private static final int ACTIVE = 2;
    private static final int REVOKED = 4;

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void setupGivesTheDeviceZuidTheServerMadeForThisDevice() {
        DortanexManager manager = standIn.manager;

        // The device setup registered is the first device of the first account.
        JsonObject account = standIn.server.state().list("accounts").get(0).getAsJsonObject();
        JsonObject device = account.getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(State.text(device, "device_zuid"), manager.getDeviceZuid());
    }

    @Test
    public void fetchKeysStoresThisDevicesKeysInTheVault() {
        DortanexManager manager = standIn.manager;
        String active = createKey(manager, ACTIVE);
        String revoked = createKey(manager, REVOKED);
        // This key belongs to a fresh zuid, not to this device, so it must not show up in either
        // set below.
        SdkRoutes.createKey(standIn.server.state(), State.newZuid(), SITE, KEY_DORTANEX_V2, ACTIVE, DOOR);

        // Sets are compared because no order is asserted, and the revoked key is still handed on.
        assertEquals(Set.of(active, revoked), zuids(fetchKeys(manager)));
        assertEquals(Set.of(active, revoked), zuids(manager.getKeys()));
        Key key = manager.getKeyByZuid(active);
        assertEquals(active, key.getZuid());
        assertEquals(Key.State.Active, key.getState());
        assertEquals(Key.State.Revoked, manager.getKeyByZuid(revoked).getState());
    }

    @Test
    public void aFetchWhileAnotherRunsIsToldTheServiceIsBusy() {
        DortanexManager manager = standIn.manager;
        Outcome first = new Outcome();
        Outcome busy = new Outcome();
        // The first fetch is not awaited, so the second one starts while it is still running.
        manager.fetchKeys(first.as(DortanexManager.OnFetchKeysListener.class));

        manager.fetchKeys(busy.as(DortanexManager.OnFetchKeysListener.class));

        assertSame(ZDKErrorType.SERVICE_BUSY, busy.error());
        // Being refused does not stop the first fetch, which still ends with a value.
        assertNotNull(first.value());
    }

    @Test
    public void unlockOfAnActiveOnlineKeyOpensAndIsLogged() {
        DortanexManager manager = standIn.manager;
        String zuid = createKey(manager, ACTIVE);
        fetchKeys(manager);

        assertEquals("opened", unlock(manager.getKeyByZuid(zuid)));

        // The server's unlock record carries the door the key was made for.
        JsonObject unlock = standIn.server.state().list("unlocks").get(0).getAsJsonObject();
        assertEquals(DOOR, State.text(unlock, "door_zuid"));
        JsonObject logged = awaitLogged();
        assertEquals(zuid, State.text(logged, "key_zuid"));
        assertEquals(com.dortanex.sdk.domain.Key.UnlockLogEvent.LogUnlockState.SUCCESS.ordinal(), logged.get("state").getAsInt());
    }

    @Test
    public void unlockOfARevokedOrUnknownKeyFailsWithUnlockError() {
        DortanexManager manager = standIn.manager;
        String revoked = createKey(manager, REVOKED);
        String unknown = createKey(manager, ACTIVE);
        fetchKeys(manager);
        // Index 1 is the second key created, "unknown"; it is removed after the fetch, so the
        // device keeps it while the server no longer knows it.
        standIn.server.state().list("keys").remove(1);

        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(revoked)));
        // Only the revoked key's failure is checked for its ERROR log entry.
        assertEquals(com.dortanex.sdk.domain.Key.UnlockLogEvent.LogUnlockState.ERROR.ordinal(), awaitLogged().get("state").getAsInt());
        assertSame(ZDKErrorType.UNLOCK_ERROR, unlock(manager.getKeyByZuid(unknown)));
    }

    @Test
    public void cachePoliciesChooseBetweenTheServerAndTheStore() {
        // Nothing has been fetched yet, so a store-only read fails with a CACHED_ONLY "No content"
        // message.
        assertTrue(failure(Device.getDevice().fromLocalStore()).getMessage().startsWith("No content: (CACHED_ONLY)"));
        // The fallback goes to the network and leaves the device in the store.
        Device.Data fetched = result(Device.getDevice().fromLocalStoreFallbackToNetwork());
        standIn.server.stop();

        // With the server stopped, a network-only read fails, while both store-based policies
        // still return the fetched device.
        assertNotNull(failure(Device.getDevice().fromNetwork()));
        assertEquals(fetched.id(), result(Device.getDevice().fromNetworkFallbackToLocalStore()).id());
        assertEquals(fetched.id(), result(Device.getDevice().fromLocalStore()).id());
    }

    private String createKey(DortanexManager manager, int state) {
        return State.text(SdkRoutes.createKey(standIn.server.state(), manager.getDeviceZuid(), SITE, KEY_DORTANEX_V2, state, DOOR), "key_zuid");
    }

    /**
     * The newest entry is taken, because an earlier unlock may already have logged one.
     */
    private JsonObject awaitLogged() {
        await(() -> standIn.server.state().list("unlock_log").size() > 0);
        return standIn.server.state().list("unlock_log").get(standIn.server.state().list("unlock_log").size() - 1).getAsJsonObject();
    }

    private static Set<String> zuids(List<Key> keys) {
        Set<String> zuids = new HashSet<>();
        for (Key key : keys) {
            zuids.add(key.getZuid());
        }
        return zuids;
    }
}
