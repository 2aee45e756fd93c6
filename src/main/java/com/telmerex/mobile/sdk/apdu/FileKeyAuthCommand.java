/*
 * Starts the file-key handshake: once a file is selected or already authenticated, a one-byte key
 * type picks the read-only, read-write or write-only key from the selected file's key set. The
 * session's key cipher then builds a challenge from that key. On success the session records the
 * chosen key category and moves to the challenged state, which MutualAuthCommand requires next. A
 * response is a length byte, response code -16 (written as 0xF0) and a status byte, followed by
 * the challenge on success. Any exception becomes an ApduException carrying a three-byte frame,
 * with status 1 unless the exception was an ApduException with its own status.
 */
package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;
import com.telmerex.mobile.sdk.keystore.KeySet;
import com.telmerex.mobile.sdk.keystore.KeyStore2;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

import java.io.ByteArrayOutputStream;

/**
 * Processes FILE KEY AUTHENTICATION apdu command.
 *
 */
public class FileKeyAuthCommand extends BaseCommand {

    public static byte[] authenticateFileKey(CardSession session, KeyStore2 keyStore, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        // Masking keeps length bytes of 0x80 and above positive (0..255).
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(3);

        try {
            // input parameter: key type
            checkLength(2, lengthByte, apdu.length);

            // command-specific checks
            CardTypes.CardState state = session.getState();
            // Already-authenticated states are accepted, so a new key category can be chosen
            // without selecting the file again.
            if ((state != CardTypes.CardState.eLC_State_file_selected) &&
                    (state != CardTypes.CardState.eLC_State_file_rw_authenticated) &&
                    (state != CardTypes.CardState.eLC_State_file_wo_authenticated) &&
                    (state != CardTypes.CardState.eLC_State_file_ro_authenticated)) {
                // unexpected state
                throw new ApduException((byte) 4);
            }
            // The key type sits at index 2, after the length byte and the byte at index 1, which
            // this method does not read.
            byte keyType = apdu[2];

            // The comparison is signed: a byte of 0x80..0xFF is negative, passes this test and is
            // rejected by the final else below.
            if (keyType > 2) {
                throw new ApduException(WRONG_PARAMETER);
            }

            FileKeyRef fileKeyRef = session.getKeyRef();
            if (fileKeyRef == null) {
                throw new ApduException((byte) 1);
            }

            // A failed lookup ends in the catch with status 1.
            KeySet ks = keyStore.getKeySet(fileKeyRef, false);

            // command-specific actions
            CardTypes.KeyType keyCat;
            byte[] currentKey;
            if (keyType == 0x00) {
                keyCat = CardTypes.KeyType.eLC_KeyType_RO;
                currentKey = ks.getReadOnlyKey();
            } else if (keyType == 0x01) {
                keyCat = CardTypes.KeyType.eLC_KeyType_RW;
                currentKey = ks.getReadWriteKey();
            } else if (keyType == 0x02) {
                keyCat = CardTypes.KeyType.eLC_KeyType_WO;
                currentKey = ks.getWriteOnlyKey();
            } else {
                throw new ApduException(WRONG_PARAMETER);
            }

            // This check comes before any session update, so a missing cipher leaves the key
            // category and state unchanged.
            if (session.getKeyCipher() == null) {
                throw new ApduException((byte) 1);
            }
            session.setKeyType(keyCat);

            byte[] challenge = session.getKeyCipher().createChallenge(currentKey);

            // create output data
            session.setState(CardTypes.CardState.eLC_State_challenged);

            // The length byte counts the code and status bytes plus the challenge; for example, a
            // 16-byte challenge gives 18.
            output.write(2 + challenge.length);
            output.write(-16); // response code
            output.write(0); // success
            output.write(challenge);

            return output.toByteArray();
        } catch (Exception e) {
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            // create failure response data
            output.write(2);
            output.write(-16);
            output.write(status);

            // The thrown exception carries both the status and the ready-made failure frame.
            throw new ApduException((byte) -16, status, output.toByteArray());
        }
    }
}
