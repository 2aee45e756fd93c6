package com.telmerex.mobile.sdk.session;

import android.content.Context;

import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.card.CardTypes;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.r.ReaderPeer;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * The card the device emulates for one reader: the selected file and its key reference, the
 * authentication state and cipher, and what waits for the reader. As the link's reader peer it
 * keeps what the app sends until the reader fetches it: an LC message as the card's file keys
 * (READ FILE) and a password as the secure channel's outgoing data.
 */
public class CardSession implements ReaderPeer {

    private final long sessionId;
    private final Context cardContext;
    private final byte[] fileId;
    private final int recordNumber;
    private final KeyCipher keyCipher = new KeyCipher();
    /**
     * One file-key array per mode; a later LC message for the same mode replaces the earlier one.
     */
    private final Map<MessageMode, byte[]> fileKeys = new EnumMap<>(MessageMode.class);
    private final ByteArrayOutputStream incomingData = new ByteArrayOutputStream();
    private CardTypes.CardState state;
    private CardTypes.KeyType keyType = CardTypes.KeyType.eLC_KeyType_Unknown;
    private FileKeyRef keyRef;
    /**
     * Starts empty and is never set to null, so readers need no null check.
     */
    private byte[] outgoingData = new byte[0];
    private boolean transferActive;

    /**
     * @param fileId       the file presented to the reader
     * @param recordNumber the record of that file the reader addresses; 0 is the whole file
     */
    public CardSession(long sessionId, Context cardContext, byte[] fileId, int recordNumber) {
        this.sessionId = sessionId;
        this.cardContext = cardContext;
        this.fileId = fileId;
        this.recordNumber = recordNumber;
    }

    public long getSessionId() {
        return sessionId;
    }

    public Context getCardContext() {
        return cardContext;
    }

    public byte[] getFileId() {
        return fileId;
    }

    public int getRecordNumber() {
        return recordNumber;
    }

    public KeyCipher getKeyCipher() {
        return keyCipher;
    }

    public CardTypes.CardState getState() {
        return state;
    }

    public void setState(CardTypes.CardState state) {
        this.state = state;
    }

    public CardTypes.KeyType getKeyType() {
        return keyType;
    }

    public void setKeyType(CardTypes.KeyType keyType) {
        this.keyType = keyType;
    }

    public FileKeyRef getKeyRef() {
        return keyRef;
    }

    public void setKeyRef(FileKeyRef keyRef) {
        this.keyRef = keyRef;
    }

    /** The card's file keys for the reader in this mode: the app's last LC message, or none. */
    public synchronized byte[] getFileKeys(MessageMode mode) {
        // Empty, not null, when no message has come for this mode. The stored array itself is
        // returned, so callers must not change it.
        return fileKeys.containsKey(mode) ? fileKeys.get(mode) : new byte[0];
    }

    @Override
    public synchronized void onLcMessage(byte[] message, MessageMode mode) {
        // Copied, so later changes by the app do not reach the reader. A null message throws
        // NullPointerException.
        fileKeys.put(mode, message.clone());
    }

    @Override
    public synchronized void onPassword(byte[] password) {
        // Copied like the LC message. It replaces, rather than adds to, data the reader has not
        // fetched yet.
        outgoingData = password.clone();
    }

    public synchronized byte[] getOutgoingData() {
        // The kept array itself, not a copy.
        return outgoingData;
    }

    public synchronized void clearOutgoingData() {
        outgoingData = new byte[0];
    }

    public boolean isTransferActive() {
        return transferActive;
    }

    public void setTransferActive(boolean transferActive) {
        this.transferActive = transferActive;
    }

    public void appendIncomingData(byte[] data) {
        // Collects the reader's data across calls until cleared.
        incomingData.write(data, 0, data.length);
    }

    public byte[] getIncomingData() {
        // A fresh copy on each call.
        return incomingData.toByteArray();
    }

    public void clearIncomingData() {
        // reset drops the content but keeps the buffer's capacity.
        incomingData.reset();
    }
}
