/*
 * Tests the SDK manager end to end against a StandInServer that is started before and stopped
 * after each test. setUp clears the manager singleton by reflection so each test gets a new one
 * from the factory, and registers one Events object for registration, synchronization and file
 * events. Asynchronous results arrive as strings in Events' queue and are read in order with
 * next(); synchronous failures are checked through the local assertThrows. Tests follow the order
 * the manager requires: start, then initiateRegistration and register, then
 * synchronizeWithBackend.
 */
package com.telmerex.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.r.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TelmerexMobileSdkManagerImplTest {

    private StandInServer server;
    private String backendUrl;
    private TelmerexMobileSdkManager manager;
    /**
     * One recorder for all three listener kinds keeps every asynchronous event in a single ordered
     * queue.
     */
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton; each test starts from a fresh one.
        Field instance = TelmerexMobileSdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the static field to null makes the factory below build a new manager; without
        // it, a manager started or registered by an earlier test would carry over.
        instance.set(null, null);
        server = StandInServer.start(0, StandInServer.DATA_FILE);
        // The backend URL handed to start is the server's address plus this path.
        backendUrl = server.url() + "/telmerex";
        manager = TelmerexMobileSdkManagerFactory.getInstance(RuntimeEnvironment.getApplication());
        manager.registerForRegistrationEvents(events);
        manager.registerForSynchronizeEvents(events);
        manager.registerForFileEvents(events);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refusesCallsBeforeStart() throws Exception {
        assertFalse(manager.isStarted());
        // Synchronous calls made before start throw, and the local assertThrows checks both the
        // error and the reason code.
        assertThrows(TelmerexMobileSdkError.GENERAL_ERROR, ErrorCode.NOT_STARTED, manager::getAllFiles);
        // Asynchronous requests report the refusal to their listeners instead of throwing.
        manager.register("REG-2468");
        // The event text comes from Events.add: the error name, then the numeric reason code.
        assertEquals("finished: GENERAL_ERROR 3", events.next());
    }

    @Test
    public void registersAndSynchronizesTheWalletFiles() throws Exception {
        register("REG-2468");

        manager.synchronizeWithBackend();
        assertEquals("sync start", events.next());
        // The server's data file yields three file-change events on the first synchronization; two
        // of the files are deployed and at least one is only available.
        for (int i = 0; i < 3; i++) {
            assertTrue(events.next().startsWith("file changed"));
        }
        assertEquals("sync done: success", events.next());
        List<TelmerexNeonFile> deployed = manager.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
        assertEquals(2, deployed.size());
        // Metadata is read by key, either as a string or as a Long.
        assertEquals("6B93CCE6A1B24C0E9D7F3A5E2C4B8D01", deployed.get(0).getMetaDataStringValue("UID"));
        assertEquals(Long.valueOf(101), deployed.get(0).getMetaDataLongValue("Room"));

        // A file that is only available can't be activated; a deployed one can.
        TelmerexNeonFile available = manager.getAllFilesWithState(TelmerexNeonFileState.AVAILABLE).get(0);
        assertThrows(TelmerexMobileSdkError.ACTIVATE_FILE_FAILED, ErrorCode.FILE_INVALID, () -> manager.activateFile(available));
        manager.activateFile(deployed.get(0));
        // After activation, the first file in getAllFiles reports itself activated.
        assertTrue(manager.getAllFiles().get(0).isActivated());

        // A second synchronization without changes on the backend reports no file change.
        manager.synchronizeWithBackend();
        assertEquals("sync start", events.next());
        assertEquals("sync done: success", events.next());
    }

    @Test
    public void refusesAWrongRegistrationCode() throws Exception {
        register("REG-0000");
        // register already asserted the refused finish event; the manager then also reports itself
        // as not registered.
        assertFalse(manager.isRegisteredToBackend());
    }

    @Test
    public void refusesCallsBeforeRegistration() throws Exception {
        start();
        manager.synchronizeWithBackend();
        // Synchronization is asynchronous, so without registration its failure arrives as a done
        // event rather than an exception. The two sends below throw SDK_NOT_REGISTERED instead.
        assertEquals("sync done: GENERAL_ERROR 4", events.next());
        assertThrows(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, ErrorCode.SDK_NOT_REGISTERED,
                () -> manager.sendLcMessage(new byte[3], LcMessageMode.PLAIN, RfInterface.BLE));
        assertThrows(TelmerexMobileSdkError.ACTIVATE_RF_INTERFACE_FAILED, ErrorCode.SDK_NOT_REGISTERED,
                () -> manager.activateRfInterface(RfInterface.BLE));
    }

    @Test
    public void refusesWrongParameters() throws Exception {
        assertThrows(TelmerexMobileSdkError.GENERAL_ERROR, ErrorCode.WRONG_PARAMETER,
                () -> manager.registerForReaderEvents((TelmerexReaderEventListenerV2) null));
        assertThrows(TelmerexMobileSdkError.GENERAL_ERROR, ErrorCode.WRONG_PARAMETER,
                () -> manager.start(4711, "kaba-wallet-user", "kaba-wallet-password", backendUrl));
        start();
        // A null file is refused with FILE_INVALID rather than WRONG_PARAMETER.
        assertThrows(TelmerexMobileSdkError.GENERAL_ERROR, ErrorCode.FILE_INVALID, () -> manager.activateFile(null));
        // A null add request is reported through the add-done event instead of being thrown.
        manager.requestAddFile(null);
        assertEquals("add done: GENERAL_ERROR 1", events.next());
    }

    @Test
    public void refusesMessagesTooLarge() throws Exception {
        register("REG-2468");
        // A direct send of 201 bytes is refused.
        assertThrows(TelmerexMobileSdkError.LC_MESSAGE_SEND_FAILED, ErrorCode.WRONG_PARAMETER,
                () -> manager.sendLcMessage(new byte[201], LcMessageMode.PLAIN, RfInterface.BLE));
        // On the backend path, 5 × 1024 + 1 = 5121 bytes is refused, while the 5120 bytes sent
        // below are accepted.
        assertThrows(TelmerexMobileSdkError.LC_MESSAGE_TO_BACKEND_FAILED, ErrorCode.WRONG_PARAMETER,
                () -> manager.sendLcMessageThroughLcMobileApp(new byte[5 * 1024 + 1]));

        // A message at the limit is queued and handed to the backend with the next synchronization.
        manager.sendLcMessageThroughLcMobileApp(new byte[5 * 1024]);
        assertEquals(1, manager.getNumberOfLcMessagesForBackend());
        manager.synchronizeWithBackend();
        // Drops the sync start event.
        events.next();
        // The condition itself consumes events: file-change events are skipped, and the first
        // other one, the sync done event, ends the loop. If no event arrives, next() returns
        // "none", which also ends it.
        while (events.next().startsWith("file changed")) {
            // the wallet's files
        }
        // The queued message was handed over during the synchronization, so none are left.
        assertEquals(0, manager.getNumberOfLcMessagesForBackend());
    }

    private void start() throws TelmerexMobileSdkException {
        // Argument order: numeric id, backend URL, user name, password.
        manager.start(4711, backendUrl, "kaba-wallet-user", "kaba-wallet-password");
    }

    /** Registers the device with the code; a wrong code ends in a refused registration. */
    private void register(String code) throws Exception {
        start();
        // initiateRegistration answers with the started event and register with the finished
        // event; each is read before the next step.
        manager.initiateRegistration("kaba-device-1", Collections.singletonList(RfInterface.BLE), LcConfirmationMethod.NONE);
        assertEquals("started: success", events.next());
        manager.register(code);
        String finished = events.next();
        // Only REG-2468 is expected to succeed against the server; any other code must end with
        // GENERAL_ERROR and reason 1.
        assertEquals(code.equals("REG-2468") ? "finished: success" : "finished: GENERAL_ERROR 1", finished);
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which the catch below does not match, so a call that throws
     * nothing fails the test; exceptions of other types propagate too.
     */
    private static void assertThrows(TelmerexMobileSdkError error, ErrorCode reason, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + error);
        } catch (TelmerexMobileSdkException e) {
            assertEquals(error, e.getStatus().getError());
            // The reason is compared by number: the expected ErrorCode's value against the status
            // reason's error code.
            assertEquals(reason.getValue(), e.getStatus().getReason().getErrorCode());
        }
    }

    /** Records the asynchronous events in order. */
    private static final class Events implements TelmerexMobileSdkRegistrationEventListener,
            TelmerexMobileSdkSynchronizeEventListener, TelmerexNeonFileEventListenerV2 {
        private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        String next() throws InterruptedException {
            // Waits up to ten seconds per event and returns "none" on timeout, so a missing event
            // fails an equality assertion instead of causing a null dereference.
            String event = received.poll(10, TimeUnit.SECONDS);
            return event == null ? "none" : event;
        }

        private void add(String name, TelmerexMobileSdkStatus status) {
            // Events with a status become "name: success" or "name: ERROR code", for example
            // "finished: GENERAL_ERROR 1" for a refused registration code.
            received.add(name + ": " + (status.isSuccess() ? "success"
                    : status.getError() + " " + status.getReason().getErrorCode()));
        }

        @Override
        public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus status) {
            add("started", status);
        }

        @Override
        public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus status) {
            add("finished", status);
        }

        @Override
        public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus status) {
            add("unregistered", status);
        }

        @Override
        public void backendSynchronizeStartEvent() {
            // Events without a status are added as plain text.
            received.add("sync start");
        }

        @Override
        public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status) {
            add("sync done", status);
        }

        @Override
        public void backendFileChangedEvent(TelmerexNeonFile file) {
            // Each changed file is recorded with its display name after the fixed prefix that the
            // tests match with startsWith.
            received.add("file changed " + file.getDisplayName());
        }

        @Override
        public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus status) {
            add("add done", status);
        }

        @Override
        public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus status) {
            add("remove done", status);
        }
    }
}
