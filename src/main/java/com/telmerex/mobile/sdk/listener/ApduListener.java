package com.telmerex.mobile.sdk.listener;

import android.content.Context;

import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

/** What a reader does with the emulated card, as its APDU commands are handled. */
public interface ApduListener {

    /** The reader sent file keys (an LC message) in this mode. */
    void onFileKeys(byte[] fileKeys, MessageMode mode, byte[] fileId, int recordNumber);

    /** The reader sent no file keys; it only reads the card's. */
    void onFileKeysRead(MessageMode mode, byte[] fileId, int recordNumber);

    /** The reader read length bytes at offset of the file of LC project projectId. */
    void onFileRead(long projectId, byte[] fileId, int keyId, byte[] sessionFileId, int recordNumber, int offset, int length);

    /** The reader wrote length bytes at offset of the file of this key set. */
    void onDataWritten(FileKeyRef keyRef, TelmerexNeonFile fileInfo, String storageId, long sessionId, Context cardContext,
                       int offset, int length);

    /** The reader pushed data through the secure channel. */
    void onDataPushed(byte[] data, long sessionId, Context cardContext);

    /** The reader forwarded the data it collected through the secure channel; false refuses it. */
    boolean onDataForwarded(byte[] data, long sessionId, FileKeyRef keyRef, Context cardContext);
}
