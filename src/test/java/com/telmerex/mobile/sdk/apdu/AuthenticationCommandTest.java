/*
 * Drives the file key and mutual authentication commands directly on the card session built by
 * CardReader, either through its full authenticate exchange or with hand-made APDUs. Each APDU is
 * a length byte counting the bytes after it, then the command code and its data. A refusal is an
 * ApduException whose response is {2, code, status}, and the tests pin which status each fault
 * produces.
 */
package com.telmerex.mobile.sdk.apdu;

import static com.telmerex.mobile.sdk.apdu.CardReader.RW;
import static com.telmerex.mobile.sdk.apdu.CardReader.WO;
import static com.telmerex.mobile.sdk.apdu.CardReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FILE KEY AUTHENTICATION (0xF0) and MUTUAL AUTHENTICATION (0xF1). */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationCommandTest {

    /**
     * Each test gets a fresh reader whose card starts with file A selected.
     */
    private final CardReader reader = new CardReader();

    @Test
    public void aReaderWithTheFileKeyAuthenticatesInTheStateOfItsKeyType() throws Exception {
        byte[] response = reader.authenticate(1, RW);
        // The length byte 18 counts the command code, the status 0 and one 16-byte encrypted
        // block.
        assertArrayEquals(new byte[] {18, (byte) 0xF1, 0}, java.util.Arrays.copyOf(response, 3));
        assertEquals(CardState.eLC_State_file_rw_authenticated, reader.card.getState());
        // Re-authenticating from an authenticated state is allowed.
        reader.authenticate(2, WO);
        assertEquals(CardState.eLC_State_file_wo_authenticated, reader.card.getState());
    }

    @Test
    public void fileKeyAuthenticationRefusesWrongLengthTypeStateAndKey() throws Exception {
        // Length 3 (code, key type and an extra byte) is refused with status 2.
        assertEquals(2, authenticateFileKey(new byte[] {3, (byte) 0xF0, 1, 0}));
        // Key types outside 0 to 2, such as 3 or 0x80, give status 3.
        assertEquals(3, authenticateFileKey(new byte[] {2, (byte) 0xF0, 3}));
        assertEquals(3, authenticateFileKey(new byte[] {2, (byte) 0xF0, (byte) 0x80}));
        reader.card.setKeyRef(new FileKeyRef(hex(CardReader.REF_B)));   // not active
        assertEquals(1, authenticateFileKey(new byte[] {2, (byte) 0xF0, 1}));
        reader.card.setKeyRef(new FileKeyRef(hex(CardReader.REF_A)));
        reader.card.setState(CardState.eLC_State_challenged);
        // A card that is already challenged refuses a new file key request with status 4.
        assertEquals(4, authenticateFileKey(new byte[] {2, (byte) 0xF0, 1}));
    }

    @Test
    public void mutualAuthenticationRefusesAWrongAnswerAndAnUnchallengedCard() throws Exception {
        // Length 33 is the code plus a 32-byte answer, here all zeros.
        byte[] apdu = CardReader.concat(new byte[] {33, (byte) 0xF1}, new byte[32]);
        ApduException unchallenged = assertThrows(ApduException.class, () -> MutualAuthCommand.mutualAuthenticate(reader.card, apdu));
        assertArrayEquals(new byte[] {2, (byte) 0xF1, 4}, unchallenged.getResponse());

        // Key type 0 with file A's key ref leaves the card challenged, so the zero answer now
        // fails on its content.
        FileKeyAuthCommand.authenticateFileKey(reader.card, reader.keyStore, new byte[] {2, (byte) 0xF0, 0});
        ApduException wrong = assertThrows(ApduException.class, () -> MutualAuthCommand.mutualAuthenticate(reader.card, apdu));
        assertEquals(1, wrong.getStatus());
        // A wrong answer keeps the challenged state rather than resetting it.
        assertEquals(CardState.eLC_State_challenged, reader.card.getState());
        assertEquals(2, assertThrows(ApduException.class,
                () -> MutualAuthCommand.mutualAuthenticate(reader.card, new byte[] {2, (byte) 0xF1, 0})).getStatus());
    }

    /**
     * Expects the call to be refused, checks the two-byte error response and returns its status.
     */
    private byte authenticateFileKey(byte[] apdu) {
        ApduException e = assertThrows(ApduException.class,
                () -> FileKeyAuthCommand.authenticateFileKey(reader.card, reader.keyStore, apdu));
        assertArrayEquals(new byte[] {2, (byte) 0xF0, e.getStatus()}, e.getResponse());
        return e.getStatus();
    }
}
