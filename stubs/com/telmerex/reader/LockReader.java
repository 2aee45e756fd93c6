package com.telmerex.reader;

import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.aj.TransportType;
import com.telmerex.mobile.sdk.r.DeploymentStoreImpl;
import com.telmerex.mobile.sdk.r.LcMessageCipher;
import com.telmerex.mobile.sdk.r.ReaderPeer;
import com.telmerex.mobile.sdk.r.StorageException;

import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN for the BLE reader of a door lock (a device): it plays the reader's side of the link.
 * It is given one file for its door (LC project, file id and key, as the Telmerex backend stand-in
 * deployed it). When the phone is in range it connects over BLE, reads the presented file, waits for
 * the phone's LC message and answers it: access granted only for its own file with an authentic open
 * request {00 01 01}; the answer also carries its error code and battery state (see BleDataHandler).
 */
public final class LockReader implements ReaderPeer {

    private static final int RSSI = -60;
    private static final int MAX_TRANSCEIVE_TIME_MS = 3000;
    private static final byte[] OPEN_REQUEST = {0x00, 0x01, 0x01};
    private static final byte UNKNOWN_FILE = 1;
    private static final byte NOT_AUTHENTIC = 2;
    private static final byte UNKNOWN_REQUEST = 3;

    private final long lcProjectId;
    private final byte[] fileId;
    private final byte[] fileKey;
    private final int batteryMillivolts;
    private final BlockingQueue<Object[]> fromPhone = new LinkedBlockingQueue<>();

    /** A reader given the file (as the backend holds it) for its door. */
    public LockReader(JsonObject file, int batteryMillivolts) {
        lcProjectId = file.get("project_id").getAsLong();
        String hex = file.get("file_id").getAsString();
        fileId = new byte[hex.length() / 2];
        for (int i = 0; i < fileId.length; i++) {
            fileId[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        fileKey = Base64.getDecoder().decode(file.get("file_key").getAsString());
        this.batteryMillivolts = batteryMillivolts;
    }

    /** The phone comes within range; the exchange runs on the reader's own thread, returned to be joined. */
    public Thread approach() {
        Thread thread = new Thread(this::exchange, "lock-reader");
        thread.start();
        return thread;
    }

    @Override
    public void onLcMessage(byte[] message, MessageMode mode) {
        fromPhone.add(new Object[] {message, mode});
    }

    @Override
    public void onPassword(byte[] password) {
        // This reader asks for no password.
    }

    private void exchange() {
        DeploymentStoreImpl phone = DeploymentStoreImpl.inRange(TransportType.BLE);
        if (phone == null) {
            return;
        }
        long rfId;
        try {
            rfId = phone.connect(TransportType.BLE, lcProjectId, RSSI, MAX_TRANSCEIVE_TIME_MS, this);
        } catch (StorageException e) {
            return; // the phone presents no file to this reader
        }
        try {
            boolean ownFile = Arrays.equals(phone.readFile(rfId), fileId);
            Object[] received = fromPhone.poll(MAX_TRANSCEIVE_TIME_MS, TimeUnit.MILLISECONDS);
            if (received == null) {
                return;
            }
            byte[] request = null;
            if (ownFile && received[1] == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                try {
                    request = LcMessageCipher.open(fileKey, (byte[]) received[0]);
                } catch (StorageException e) {
                    request = null;
                }
            }
            byte error = !ownFile ? UNKNOWN_FILE : request == null ? NOT_AUTHENTIC
                    : Arrays.equals(request, OPEN_REQUEST) ? 0 : UNKNOWN_REQUEST;
            byte battery = (byte) (batteryMillivolts >= 2900 ? 0 : batteryMillivolts >= 2600 ? 1 : 2);
            byte[] answer = {(byte) (error == 0 ? 1 : 0), error, battery, (byte) (batteryMillivolts >> 8),
                (byte) batteryMillivolts};
            // Without the file's key the reader can only answer in plain.
            if (request != null) {
                phone.receiveLcMessage(rfId, LcMessageCipher.seal(fileKey, answer), MessageMode.ENCRYPTED_MACED_FILE_KEYS);
            } else {
                phone.receiveLcMessage(rfId, answer, MessageMode.PLAIN);
            }
        } catch (StorageException e) {
            // the link ended before the answer
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            phone.disconnect(rfId);
        }
    }
}
