package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.session.KeyCipher;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;
import com.telmerex.mobile.sdk.keystore.KeyDerivationException;
import com.telmerex.mobile.sdk.keystore.KeyNotFoundException;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Processes READ BLOCK apdu command.
 *
 */
public class ReadBlockCommand extends BaseCommand {

    /**
     * This reads whole 16-byte blocks of the stored data. It then returns them encrypted and
     * MACed in the READ RECORD format with response code 10.
     */
    public static byte[] readBlock(CardSession session, KeyCipher cipher, KeyStore2 keyStore, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        // apdu must hold at least one byte, because this read comes before the try.
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(201);

        try {
            // input parameter: offset, length and mac
            checkLength(14, lengthByte, apdu.length);

            // command-specific checks
            CardTypes.CardState state = session.getState();
            // Every other state, including the unauthenticated ones, gets status 4.
            if ((state != CardTypes.CardState.eLC_State_file_ro_authenticated) && (state != CardTypes.CardState.eLC_State_file_rw_authenticated) && (state != CardTypes.CardState.eLC_State_file_wo_authenticated)) {
                // unexpected state
                throw new ApduException((byte) 4);
            }

            // The MAC is checked before the key set is looked up, so a request that fails it reads
            // no key data.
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
                        // Bytes 2 to 5 are the offset and byte 6 the length. Bytes 7 to 14 are the
                        // MAC.
                        final int offset = ByteUtils.toInt(Arrays.copyOfRange(apdu, 2, 6));
                        final int length = apdu[6] & 0xFF;

                        // This check and the ones below make the region block-aligned and from 16
                        // to 224 bytes long, so the padding step below never adds bytes.
                        if (offset % BLOCK != 0) {
                            // "offset must be a multiple of the block length (16 bytes)"
                            throw new ApduException(WRONG_PARAMETER);
                        }

                        if (length == 0x00) {
                            // "data must be min. one block long"
                            throw new ApduException(WRONG_PARAMETER);
                        }

                        if (length % BLOCK != 0) {
                            // "data must be a multiple of the block length (16 bytes)"
                            throw new ApduException(WRONG_PARAMETER);
                        }

                        // With 224 the response length byte is 3 + 224 + 8 = 235, which fits in
                        // one byte.
                        if (length > 224) {
                            throw new ApduException(WRONG_PARAMETER);
                        }

                        // The offset comes from four bytes and can be negative or large enough to
                        // overflow an int sum, so the sum is taken as a long.
                        if (offset < 0 || ((long) offset + length) > ks.getDataSize()) {
                            throw new ApduException(WRONG_PARAMETER);
                        }

                        final byte[] readBuffer;
                        try {
                            // Key derivation failures are mapped to status 1. Other exceptions
                            // reach the outer catch, which also reports status 1.
                            readBuffer = keyStore.readData(ks, offset, length);
                        } catch (KeyDerivationException e) {
                            throw new ApduException((byte) 1);
                        }

                        int readBufferLength = readBuffer.length;

                        // A short read fails with status 1 instead of returning fewer blocks.
                        if (readBufferLength == length) {
                            final ByteArrayOutputStream payloadEncOutput = new ByteArrayOutputStream(readBufferLength);
                            payloadEncOutput.write(readBuffer);
                            int paddedLength;
                            // Add 0x00-Byte padding up to a multiple of the 16-byte block length
                            if (readBufferLength % BLOCK != 0) {
                                paddedLength = BLOCK - readBufferLength % BLOCK + readBufferLength;
                                for (int i = 0; i < paddedLength - readBufferLength; i++) {
                                    payloadEncOutput.write(0x00);
                                }
                            } else {
                                paddedLength = readBufferLength;
                            }
                            byte[] encWithPadding;
                            // This is never empty here, because length is at least 16.
                            if (payloadEncOutput.size() > 0) {
                                encWithPadding = session.getKeyCipher().encrypt(payloadEncOutput.toByteArray());
                            } else {
                                encWithPadding = new byte[0];
                            }

                            // create output data
                            output.write(3 + readBufferLength + MAC_LENGTH);
                            // The length byte just written counts code, status, data length, data
                            // and MAC. For 32 data bytes it is 3 + 32 + 8 = 43.
                            output.write(10); // response code
                            output.write(0); // success
                            output.write(paddedLength);
                            output.write(encWithPadding);
                            // The MAC covers every byte written so far, including the length byte
                            // and the encrypted data, not the plain data.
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
            // Exceptions other than ApduException keep status 1.
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            // create failure response data
            output.write(3);
            // The failure response is four bytes with no MAC: length 3, code 10, the status, and a
            // zero data length.
            output.write(10);
            output.write(status);
            output.write(0x00);
            throw new ApduException((byte) 10, status, output.toByteArray());
        }
    }
}
