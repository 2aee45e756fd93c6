/*
 * Returns file data in plain form to an authenticated session. It checks the state and the request
 * MAC, resolves the selected file's key set and confirms the given cipher may use it. It then
 * reads length bytes at a 16-bit offset and appends a MAC over the response. The optional listener
 * hears of each successful read before the response is written. The response code is 3; failures
 * give a four-byte frame with a zero data-length byte. Key-set problems report status -127 and a
 * failed MAC reports -128.
 */
package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.keystore.KeyNotFoundException;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;

import java.io.ByteArrayOutputStream;

/**
 * Processes READ DATA apdu command.
 *
 */
public class ReadDataCommand extends BaseCommand {

    public static byte[] readData(CardSession session, KeyCipher cipher, KeyStore2 keyStore, ApduListener apduListener, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(201);

        try {
            // input parameter: offset, length and mac
            checkLength(12, lengthByte, apdu.length);

            // command-specific checks
            CardTypes.CardState state = session.getState();
            // All three authenticated states may read here, write-only included.
            if ((state != CardTypes.CardState.eLC_State_file_ro_authenticated) && (state != CardTypes.CardState.eLC_State_file_rw_authenticated) && (state != CardTypes.CardState.eLC_State_file_wo_authenticated)) {
                // unexpected state
                throw new ApduException((byte) 4);
            }
            // The MAC is verified before the key store is touched, so a bad MAC never reaches the
            // key-set lookup.
            if (verifyMac(session.getKeyCipher(), apdu)) {
                // get current file keys
                FileKeyRef fileKeyRef = session.getKeyRef();
                if (fileKeyRef != null) {
                    KeySet ks;

                    try {
                        ks = keyStore.getKeySet(fileKeyRef, false);
                    } catch (KeyNotFoundException e) {
                        // Only a missing key set maps to -127; other exceptions from the lookup
                        // reach the catch with status 1.
                        throw new ApduException((byte) -127);
                    }

                    if (isKeyAllowed(ks, cipher)) {
                        // The offset is two big-endian bytes at indexes 2 and 3, giving 0..65535;
                        // for example, 0x01 0x20 gives 288.
                        int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
                        // The length is one unsigned byte, 0..255.
                        int length = apdu[4] & 0xFF;

                        checkRange(length, offset, ks.getDataSize());

                        byte[] readBuffer = keyStore.readData(ks, offset, length);
                        int readBufferLength = readBuffer.length;

                        // A short read is reported as status 1, and the listener is not told.
                        if (readBufferLength == length) {
                            if (apduListener != null) {
                                apduListener.onFileRead(ks.getProjectId(), ks.getFileId(), ks.getKeyId(), session.getFileId(), session.getRecordNumber(), offset, readBufferLength);
                            }

                            // create output data
                            output.write(3 + readBufferLength + MAC_LENGTH);
                            output.write(3); // response code
                            output.write(0); // success
                            // No padding is added here, so the length field is the exact data
                            // length.
                            output.write(readBufferLength);
                            output.write(readBuffer);
                            // The MAC covers everything written so far, including the length byte,
                            // so it has to be written last.
                            output.write(computeMac(session.getKeyCipher(), output));

                            return output.toByteArray();
                        } else {
                            throw new ApduException((byte) 1);
                        }
                    } else {
                        throw new ApduException((byte) -127);
                    }
                } else {
                    throw new ApduException((byte) -127);
                }
            } else {
                // mac verification failed
                throw new ApduException((byte) -128);
            }
        } catch (Exception e) {
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            // create failure response data
            output.write(3);
            output.write(3);
            output.write(status);
            // The failure frame adds a zero data-length byte after code and status, so its length
            // byte is 3.
            output.write(0x00);

            throw new ApduException((byte) 3, status, output.toByteArray());
        }
    }
}
