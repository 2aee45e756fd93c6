/*
 * Returns an encrypted slice of the selected file. In the read-only or read-write authenticated
 * state, once the request MAC verifies, it resolves the file's key set and checks the given cipher
 * may use it. It then reads length bytes at a four-byte offset, zero-pads them to 16-byte blocks,
 * encrypts them with the session's key cipher and appends a MAC. The listener hears of the read
 * with the unpadded length. The response code is 7. Failures give a four-byte frame whose status
 * is 1 unless an ApduException supplies another, and that includes a bad MAC or a missing key set.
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
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Processes READ RECORD apdu command.
 *
 */
public class ReadRecordCommand extends BaseCommand {

    public static byte[] readRecord(CardSession session, KeyCipher cipher, KeyStore2 keyStore, ApduListener apduListener, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(201);

        try {
            // input parameter: offset, length and mac
            checkLength(14, lengthByte, apdu.length);

            // command-specific checks
            CardTypes.CardState state = session.getState();
            // Write-only sessions are refused here, although READ DATA accepts them.
            if ((state != CardTypes.CardState.eLC_State_file_ro_authenticated) && (state != CardTypes.CardState.eLC_State_file_rw_authenticated)) {
                // unexpected state
                throw new ApduException((byte) 4);
            }

            // The MAC is verified before the key-set lookup.
            if (verifyMac(session.getKeyCipher(), apdu)) {
                FileKeyRef fileKeyRef = session.getKeyRef();

                if (fileKeyRef != null) {
                    KeySet ks;

                    try {
                        ks = keyStore.getKeySet(fileKeyRef, false);
                    } catch (KeyNotFoundException e) {
                        throw new ApduException((byte) 1);
                    }

                    if (isKeyAllowed(ks, cipher)) {
                        // Four big-endian bytes form the offset, unlike the two bytes used in READ
                        // DATA.
                        int offset = ByteUtils.toInt(Arrays.copyOfRange(apdu, 2, 6));
                        // The length is one unsigned byte at index 6, giving 0..255.
                        int length = apdu[6] & 0xFF;

                        checkRange(length, offset, ks.getDataSize());

                        final byte[] readBuffer = keyStore.readData(ks, offset, length);
                        int readBufferLength = readBuffer.length;

                        // A short read is reported as status 1, and the listener is not told.
                        if (readBufferLength == length) {
                            final ByteArrayOutputStream payloadEncOutput = new ByteArrayOutputStream(readBufferLength);
                            payloadEncOutput.write(readBuffer);
                            int paddedLength;
                            // Add 0x00-Byte padding up to a multiple of the 16-byte block length
                            if (readBufferLength % BLOCK != 0) {
                                // For example, a 20-byte read pads to 16 - 4 + 20 = 32, and a
                                // 32-byte read needs no padding.
                                paddedLength = BLOCK - readBufferLength % BLOCK + readBufferLength;
                                for (long i = 0; i < paddedLength - readBufferLength; i++) {
                                    payloadEncOutput.write(0x00);
                                }
                            } else {
                                paddedLength = readBufferLength;
                            }
                            byte[] encWithPadding;
                            // A zero-length read skips encryption and sends an empty payload.
                            if (payloadEncOutput.size() > 0) {
                                encWithPadding = session.getKeyCipher().encrypt(payloadEncOutput.toByteArray());
                            } else {
                                encWithPadding = new byte[0];
                            }

                            if (apduListener != null) {
                                // The listener gets the unpadded readBufferLength, while the
                                // response carries paddedLength.
                                apduListener.onFileRead(ks.getProjectId(), ks.getFileId(), ks.getKeyId(), session.getFileId(), session.getRecordNumber(), offset, readBufferLength);
                            }

                            // create output data
                            output.write(3 + paddedLength + MAC_LENGTH);
                            output.write(7); // response code
                            output.write(0); // success
                            // The length field is the padded ciphertext size, so the original read
                            // length does not appear in the response.
                            output.write(paddedLength);
                            output.write(encWithPadding);
                            // The MAC covers the whole frame written so far, so it has to be
                            // written last.
                            output.write(computeMac(session.getKeyCipher(), output));

                            return output.toByteArray();
                        } else {
                            throw new ApduException((byte) 1);
                        }
                    } else {
                        throw new ApduException((byte) 1);
                    }
                } else {
                    throw new ApduException((byte) 1);
                }
            } else {
                throw new ApduException((byte) 1);
            }
        } catch (Exception e) {
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            // create failure response data
            output.write(3);
            output.write(7);
            output.write(status);
            output.write(0x00);

            // Whatever the cause, the thrown exception carries code 7 with a zero data-length
            // byte.
            throw new ApduException((byte) 7, status, output.toByteArray());
        }
    }
}
