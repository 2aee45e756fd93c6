/*
 * Exchanges file keys with the client and returns the session's own. Outside the three
 * authenticated states the request and reply are plain. In those states the incoming keys are
 * decrypted and MAC-checked, and the reply is zero-padded to 16-byte blocks, encrypted and MACed.
 * Received keys go to the listener's onFileKeys and an empty key list to onFileKeysRead. The reply
 * payload comes from session.getFileKeys for the chosen mode. The response code is 5; failures
 * give a four-byte frame.
 */
package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.listener.ApduListener;
import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;

import java.io.ByteArrayOutputStream;

/**
 * Processes READ FILE apdu command.
 *
 */
public class ReadFileCommand extends BaseCommand {

    public static byte[] readFile(CardSession session, ApduListener apduListener, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(219);

        try {
            CardTypes.CardState state = session.getState();
            int fileKeyCount;
            int minApduLength;
            int maxApduLength;
            MessageMode mode;

            // Every other state, such as file selected or challenged, takes the plain branch.
            if (state != CardTypes.CardState.eLC_State_file_rw_authenticated && state != CardTypes.CardState.eLC_State_file_ro_authenticated && state != CardTypes.CardState.eLC_State_file_wo_authenticated) {
                minApduLength = 2;
                maxApduLength = 202;
                mode = MessageMode.PLAIN;
            } else {
                // encrypted payload is followed by an 8-byte mac
                minApduLength = 10;
                maxApduLength = 218;
                mode = MessageMode.ENCRYPTED_MACED_FILE_KEYS;
            }

            // command-specific checks
            if (session.getKeyCipher() == null) {
                // A key cipher is required in both modes, and this check runs before the length
                // check.
                throw new ApduException((byte) 1);
            }

            checkLengthRange(minApduLength, maxApduLength, lengthByte, apdu.length);
            // The offset walks the APDU: the key count is at index 2, and key data starts at index
            // 3.
            int offset = 2;

            // payload length
            fileKeyCount = (apdu[offset++] & 0xFF);

            // Counts above 200 are rejected, which also caps the size of the fileKeys array.
            if (fileKeyCount > 200) {
                throw new ApduException(WRONG_PARAMETER);
            }

            byte[] fileKeys = new byte[fileKeyCount];

            if (mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // Everything between the count byte and the trailing MAC is taken as ciphertext,
                // that is apdu.length minus 3 minus MAC_LENGTH.
                int payloadLength = apdu.length - offset - MAC_LENGTH;
                checkBounds(fileKeyCount, payloadLength);
                byte[] encryptedPayload = new byte[payloadLength];
                System.arraycopy(apdu, offset, encryptedPayload, 0, payloadLength);

                // With no ciphertext, decryption is skipped and fileKeys keeps its default
                // contents.
                if (payloadLength != 0) {
                    byte[] payloadPlain = session.getKeyCipher().decrypt(encryptedPayload);
                    // Only the first fileKeyCount decrypted bytes are kept, which drops the block
                    // padding.
                    System.arraycopy(payloadPlain, 0, fileKeys, 0, fileKeyCount);
                }

                // Here the MAC is checked after decryption, whereas the read commands check it
                // first.
                if (!verifyMac(session.getKeyCipher(), apdu)) {
                    // mac verification failed
                    throw new ApduException((byte) -128);
                }

            } else {
                // Plain keys are copied directly from index 3.
                checkDataLength(fileKeyCount, apdu.length - offset);
                System.arraycopy(apdu, offset, fileKeys, 0, fileKeyCount);
            }

            if (fileKeys.length > 0) {
                if (apduListener != null) {
                    apduListener.onFileKeys(fileKeys, mode, session.getFileId(), session.getRecordNumber());
                }
            } else {
                if (apduListener != null) {
                    apduListener.onFileKeysRead(mode, session.getFileId(), session.getRecordNumber());
                }
            }

            byte[] payloadToEncrypt = session.getFileKeys(mode);
            // The plain length is captured before encryption because the reply reports it rather
            // than the padded size.
            short payloadLengthPlain = (short) payloadToEncrypt.length;

            if (mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                final ByteArrayOutputStream payloadEncOutput = new ByteArrayOutputStream(payloadLengthPlain);
                payloadEncOutput.write(payloadToEncrypt);
                // Add 0x00-Byte padding up to a multiple of the 16-byte block length
                if (payloadLengthPlain % BLOCK != 0) {
                    // For example, 20 plain bytes give 16 - 4 + 20 = 32, so 12 zero bytes are
                    // appended.
                    int paddedMaxLength = BLOCK - payloadLengthPlain % BLOCK + payloadLengthPlain;
                    for (int i = 0; i < paddedMaxLength - payloadLengthPlain; i++) {
                        payloadEncOutput.write(0);
                    }
                }
                // An empty payload is sent unencrypted because there is nothing to encrypt.
                if (payloadEncOutput.size() > 0) {
                    byte[] payloadAndPadding = payloadEncOutput.toByteArray();
                    payloadToEncrypt = session.getKeyCipher().encrypt(payloadAndPadding);
                }
            }

            // create output data
            if (mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // The length byte counts code, status and plain-length bytes, the payload, and the
                // MAC when one follows.
                output.write(3 + payloadToEncrypt.length + MAC_LENGTH);
            } else {
                output.write(3 + payloadToEncrypt.length);
            }
            output.write(5); // response code
            output.write(0); // success
            // Only the low eight bits are written.
            output.write(payloadLengthPlain); // note: plain length, without padding
            output.write(payloadToEncrypt);

            if (mode == MessageMode.ENCRYPTED_MACED_FILE_KEYS) {
                // The MAC covers the whole frame written so far, so it has to be written last.
                output.write(computeMac(session.getKeyCipher(), output));
            }

            return output.toByteArray();
        } catch (Exception e) {
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            output.write(3);
            output.write(5);
            output.write(status);
            output.write(0x00);
            throw new ApduException((byte) 5, status, output.toByteArray());
        }
    }
}
