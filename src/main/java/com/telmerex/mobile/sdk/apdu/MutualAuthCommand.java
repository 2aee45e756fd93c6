/*
 * Completes the handshake begun by FileKeyAuthCommand. In the challenged state it passes 32 bytes
 * of authentication data to the session's key cipher and returns the cipher's answer under
 * response code -15 (written as 0xF1). The key category stored during file key authentication then
 * decides which authenticated file state the session enters. Any exception becomes an
 * ApduException with a three-byte frame, holding the caught status or 1.
 */
package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes;

import java.io.ByteArrayOutputStream;

/**
 * Processes MUTUAL AUTHENTICATION apdu command.
 *
 */
public class MutualAuthCommand extends BaseCommand {

    public static byte[] mutualAuthenticate(CardSession session, byte[] apdu) throws ApduException {
        // Keep track of the status byte if thrown to update response code
        byte status = 1;
        int lengthByte = apdu[0] & 0xFF; //Byte stored is positive integer
        final ByteArrayOutputStream output = new ByteArrayOutputStream(16);

        try {
            // input parameter: 32 bytes of authentication data
            checkLength(33, lengthByte, apdu.length);

            // command-specific checks
            if (session.getState() != CardTypes.CardState.eLC_State_challenged) {
                // unexpected state
                throw new ApduException((byte) 4);
            }

            // The 32 bytes start at index 2, after the length byte and the byte at index 1.
            byte[] authData = new byte[32];
            System.arraycopy(apdu, 2, authData, 0, 32);

            if (session.getKeyCipher() == null) {
                throw new ApduException((byte) 1);
            }
            // The cipher runs before the state changes, so an exception here leaves the session
            // challenged.
            byte[] response = session.getKeyCipher().authenticate(authData);

            // create output data
            output.write(2 + response.length);
            output.write(-15); // response code
            output.write(0); // success
            output.write(response);

            // An unknown key category is rejected with status 1 and leaves the session challenged.
            // A null key type makes the switch itself throw, which also ends in the catch with
            // status 1.
            switch (session.getKeyType()) {
                case eLC_KeyType_RO:
                    session.setState(CardTypes.CardState.eLC_State_file_ro_authenticated);
                    break;
                case eLC_KeyType_RW:
                    session.setState(CardTypes.CardState.eLC_State_file_rw_authenticated);
                    break;
                case eLC_KeyType_WO:
                    session.setState(CardTypes.CardState.eLC_State_file_wo_authenticated);
                    break;
                case eLC_KeyType_Unknown:
                    throw new ApduException((byte) 1);
            }

            return output.toByteArray();
        } catch (Exception e) {
            if (e instanceof ApduException) {
                status = ((ApduException) e).getStatus();
            }

            // create failure response data
            output.write(2);
            output.write(-15);
            output.write(status);

            throw new ApduException((byte) -15, status, output.toByteArray());
        }
    }
}
