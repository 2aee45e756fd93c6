/*
 * Exercises the deployment store end to end under Robolectric. It fakes NFC and host card
 * emulation support and seeds two deployments into the SDK's shared preferences. The store then
 * runs initialize, startup, start and activateTransport(HCE) in that order, and a dynamic proxy
 * listener is registered that records callbacks as text. Tests connect a reader for a project and
 * push raw APDUs through transceive, checking that each one reaches the handler of its command
 * code. A second test checks that project addressing serves one project per organization.
 */
package com.telmerex.mobile.sdk.r;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkBaseEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The core's emulated card over HCE: the files TransportController serves, APDUs to their handlers. */
@RunWith(RobolectricTestRunner.class)
public class CardEmulationTest {

    private final DeploymentStoreImpl store = new DeploymentStoreImpl();
    private final List<String> events = new ArrayList<>();

    /** A registered device with HCE active and two active files of organization x, in projects 9001 and 9002. */
    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow package manager reports NFC and HCE, and the shadow adapter reports NFC as
        // enabled.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // commit writes synchronously, so the seeded data is already stored when initialize runs.
        context.getSharedPreferences("com.telmerex.mobile.sdk", Context.MODE_PRIVATE).edit()
                .putString("deployments", "[" + file(9001, "0A0A0A0A") + "," + file(9002, "0B0B0B0B") + "]")
                .putBoolean("support_nfc", true).putString("device_token", "token").commit();
        store.initialize(context);
        store.startup();
        store.start(4711, "http://127.0.0.1:9", "client", "secret");
        store.activateTransport(TransportType.HCE);
        store.registerListener((TelmerexMobileSdkBaseEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {TelmerexReaderEventListenerV2.class, TelmerexMobileSdkPasswordEventListener.class},
                (proxy, method, args) -> events.add(method.getName() + (args.length > 2 ? " " + new String((byte[]) args[0]) : ""))));
    }

    private static String file(long project, String fileId) {
        // key_ref repeats the four-byte file id four times, so each file has a distinct reference.
        return "{'project_id': " + project + ", 'file_id': '" + fileId + "', 'organization_id': 'x', 'state': 'deployed',"
                + " 'active': true, 'project_default': true, 'global_default': true,"
                + " 'key_set': {'key_ref': '" + fileId + fileId + fileId + fileId + "', 'rw_key': 'AAAAAAAAAAAAAAAAAAAAAA=='}}";
    }

    @Test
    public void eachApduGoesToTheHandlerOfItsCommandCode() throws Exception {
        long rfId = store.connect(TransportType.HCE, 9001, 0, 1000, null);
        // The plain message is queued before the reader's first APDU asks for it.
        store.sendLcMessage("open".getBytes(), MessageMode.PLAIN, TransportType.HCE);

        // A READ FILE carrying "abc" returns "open": 7 = code, status and length (3) + 4 data
        // bytes.
        assertArrayEquals(new byte[] {7, 5, 0, 4, 'o', 'p', 'e', 'n'}, store.transceive(rfId, new byte[] {5, 5, 3, 'a', 'b', 'c'}));
        assertEquals("readerLcMessageEvent abc", events.get(events.size() - 1));
        // The presented file is selected: FILE KEY AUTHENTICATION with its RW key answers a challenge.
        byte[] challenge = store.transceive(rfId, new byte[] {2, (byte) 0xF0, 1});
        // Only the header is fixed; the bytes after the status change from run to run.
        assertArrayEquals(new byte[] {18, (byte) 0xF0, 0}, Arrays.copyOf(challenge, 3));
        // A 34-byte answer whose body is zero-filled is refused with status 1.
        assertArrayEquals(new byte[] {2, (byte) 0xF1, 1}, store.transceive(rfId, Arrays.copyOf(new byte[] {33, (byte) 0xF1}, 34)));
        // Code 0x42 matches no handler and gets status 3.
        assertArrayEquals(new byte[] {2, 0x42, 3}, store.transceive(rfId, new byte[] {1, 0x42}));
    }

    @Test
    public void aReaderIsServedOnlyOnAProjectTransportControllerRegistered() throws Exception {
        // With project addressing on, a connect is allowed only for a project the controller
        // registered.
        store.setLcProjectAddressingMode(true);
        store.connect(TransportType.HCE, 9001, 0, 1000, null);
        // Organization x is served with its first project on HCE, so 9002 is not.
        StorageException refused = assertThrows(StorageException.class, () -> store.connect(TransportType.HCE, 9002, 0, 1000, null));
        assertEquals("No file of this reader's project is served over HCE", refused.getMessage());
    }
}
