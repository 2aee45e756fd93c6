package com.telmerex.mobile.sdk.r;

import static com.telmerex.mobile.sdk.bf.FileMapper.toFile;

import android.content.Context;

import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.ak.Deployment;
import com.telmerex.mobile.sdk.ak.FileId;
import com.telmerex.mobile.sdk.apdu.FileKeyAuthCommand;
import com.telmerex.mobile.sdk.apdu.KeyExchangeCommand;
import com.telmerex.mobile.sdk.apdu.MutualAuthCommand;
import com.telmerex.mobile.sdk.apdu.ReadBlockCommand;
import com.telmerex.mobile.sdk.apdu.ReadDataCommand;
import com.telmerex.mobile.sdk.apdu.ReadFileCommand;
import com.telmerex.mobile.sdk.apdu.ReadRecordCommand;
import com.telmerex.mobile.sdk.apdu.ReadValueCommand;
import com.telmerex.mobile.sdk.apdu.SecureChannelCommand;
import com.telmerex.mobile.sdk.apdu.SelectFileCommand;
import com.telmerex.mobile.sdk.apdu.WriteBlockCommand;
import com.telmerex.mobile.sdk.apdu.WriteDataCommand;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;

/**
 * The card the device emulates for a reader connected over HCE. Each APDU goes to the handler of its
 * command code (the byte after the length byte) with the link's card session and the files' key
 * sets; what the reader does with the card reaches the app as reader events over NFC_HCE.
 */
final class CardEmulation implements ApduListener {

    /**
     * Last byte of the response to a command code the card doesn't know.
     */
    private static final byte WRONG_PARAMETER = 3;

    private final DeploymentStoreImpl core;
    private final long rfId;

    /**
     * The core builds one per APDU; it holds only the core and the link's id.
     */
    CardEmulation(DeploymentStoreImpl core, long rfId) {
        this.core = core;
        this.rfId = rfId;
    }

    /** The card presenting this file to a new reader: the file is selected by its key set's reference. */
    static CardSession present(long rfId, Context context, Deployment file) {
        CardSession card = new CardSession(rfId, context, file.getFileId(), 0);
        card.setKeyRef(new KeySet(file).getKeyRef());
        // The card starts with the file already selected, so the reader's first command needn't
        // select it.
        card.setState(CardTypes.CardState.eLC_State_file_selected);
        return card;
    }

    /** The card's response to the APDU; an unknown command gets {02, code, 03}. */
    byte[] transceive(CardSession card, KeyStore2 keyStore, byte[] apdu) {
        KeyCipher cipher = card.getKeyCipher();
        // An APDU shorter than two bytes gets code -1 and the unknown-command answer {02, FF, 03}.
        int code = apdu.length < 2 ? -1 : apdu[1] & 0xFF;
        try {
            // One APDU at a time per card session, so handlers see and change its state in order.
            synchronized (card) {
                switch (code) {
                    case 0xF0: return FileKeyAuthCommand.authenticateFileKey(card, keyStore, apdu);
                    case 0xF1: return MutualAuthCommand.mutualAuthenticate(card, apdu);
                    case 2: return KeyExchangeCommand.exchangeKeys(card, cipher, keyStore, apdu);
                    case 3: return ReadDataCommand.readData(card, cipher, keyStore, this, apdu);
                    case 4: return WriteDataCommand.writeData(card, cipher, keyStore, this, apdu);
                    case 5: return ReadFileCommand.readFile(card, this, apdu);
                    case 6: return ReadValueCommand.readValue(card, cipher, keyStore, apdu);
                    case 7: return ReadRecordCommand.readRecord(card, cipher, keyStore, this, apdu);
                    case 8: return WriteBlockCommand.writeBlock(card, cipher, keyStore, this, apdu);
                    case 9: return SecureChannelCommand.secureChannel(card, this, apdu);
                    case 10: return ReadBlockCommand.readBlock(card, cipher, keyStore, apdu);
                    case 11: return SelectFileCommand.selectFile(card, cipher, keyStore, apdu);
                    default: return new byte[] {2, (byte) code, WRONG_PARAMETER};
                }
            }
        } catch (ApduException e) {
            // A handler's refusal comes back as the response bytes it carries.
            return e.getResponse();
        }
    }

    /** The reader's LC message; a protected one must open with the presented file's key, or READ FILE fails. */
    @Override
    public void onFileKeys(byte[] fileKeys, MessageMode mode, byte[] fileId, int recordNumber) {
        try {
            // The callback can't throw StorageException, so a message that fails is rethrown
            // unchecked.
            core.receiveLcMessage(rfId, fileKeys, mode);
        } catch (StorageException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void onFileKeysRead(MessageMode mode, byte[] fileId, int recordNumber) {
        // Any mode but PLAIN is reported as encrypted and MACed.
        LcMessageMode lcMessageMode = mode == MessageMode.PLAIN ? LcMessageMode.PLAIN : LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
        core.fire(TelmerexReaderEventListenerV2.class, l -> l.readerLcMessagePollingEvent(lcMessageMode, RfInterface.NFC_HCE));
    }

    @Override
    public void onFileRead(long projectId, byte[] fileId, int keyId, byte[] sessionFileId, int recordNumber, int offset,
                           int length) {
        try {
            // The file is looked up again, so one removed since the reader connected fails here.
            TelmerexNeonFile file = toFile(core.findByFileId(new FileId(projectId, fileId)));
            core.fire(TelmerexReaderEventListenerV2.class, l -> l.readerReadFileEvent(file, RfInterface.NFC_HCE));
        } catch (StorageException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public void onDataWritten(FileKeyRef keyRef, TelmerexNeonFile fileInfo, String storageId, long sessionId,
                              Context cardContext, int offset, int length) {
        // Offset and length are not passed on; the event names only the file.
        core.fire(TelmerexReaderEventListenerV2.class, l -> l.readerWriteFileEvent(fileInfo, RfInterface.NFC_HCE));
    }

    /** Data pushed through the secure channel asks for a password; sendPassword answers it. */
    @Override
    public void onDataPushed(byte[] data, long sessionId, Context cardContext) {
        core.fire(TelmerexMobileSdkPasswordEventListener.class, l -> l.readerPasswordRequestEvent(data, RfInterface.NFC_HCE));
    }

    /** Data collected through the secure channel is a protected LC message; one that doesn't open is refused. */
    @Override
    public boolean onDataForwarded(byte[] data, long sessionId, FileKeyRef keyRef, Context cardContext) {
        try {
            // Forwarded data is always opened as a protected message.
            core.receiveLcMessage(rfId, data, MessageMode.ENCRYPTED_MACED_FILE_KEYS);
            return true;
        } catch (StorageException e) {
            // A message that doesn't open is refused with false rather than an exception.
            return false;
        }
    }
}
