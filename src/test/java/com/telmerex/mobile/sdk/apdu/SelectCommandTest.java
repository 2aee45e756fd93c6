/*
 * Tests the three handlers that select a file from the key reference carried in the APDU. Each
 * test builds a CardReader from a JSON deployment whose hex fields make up PARAMETERS. The reader
 * then puts the card in the read-write-authenticated state and clears its key reference, so a
 * successful command must select the file anew. assertSelected confirms the selected state and the
 * REF_A key reference. This file's refused expects a three-byte refusal {2, code, status}, and
 * WriteCommandTest uses it too.
 */
package com.telmerex.mobile.sdk.apdu;

import static com.telmerex.mobile.sdk.apdu.CardReader.REF_A;
import static com.telmerex.mobile.sdk.apdu.CardReader.REF_B;
import static com.telmerex.mobile.sdk.apdu.CardReader.apdu;
import static com.telmerex.mobile.sdk.apdu.CardReader.concat;
import static com.telmerex.mobile.sdk.apdu.CardReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;
import com.telmerex.mobile.sdk.session.CardSession;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KEY EXCHANGE (2), READ VALUE (6) and SELECT FILE (11): they select a file by its key reference. */
@RunWith(RobolectricTestRunner.class)
public class SelectCommandTest {

    /**
     * Cipher spec and the four terminal ids, in the order the JSON lists them: 4 + 2 + 2 + 2 + 2 =
     * 12 bytes.
     */
    private static final byte[] PARAMETERS = hex("C1C2C3C4" + "D1D2" + "E1E2" + "F1F2" + "A1A2");

    /**
     * readValue becomes the read_value flag and sourceKeyId becomes source_key_id of the single
     * deployment.
     */
    private static CardReader reader(boolean readValue, int sourceKeyId) {
        CardReader reader = new CardReader("{'key_ref': '" + REF_A + "', 'cipher_spec': 'C1C2C3C4', 'terminal_id_default': 'D1D2',"
                + " 'terminal_id_long': 'E1E2', 'terminal_id_short': 'F1F2', 'terminal_id_bits': 'A1A2', 'value': 74565,"
                + " 'read_value': " + readValue + ", 'source_key_id': " + sourceKeyId + "}");
        // An authenticated file is selected anew.
        reader.card.setState(CardState.eLC_State_file_rw_authenticated);
        reader.card.setKeyRef(null);
        return reader;
    }

    @Test
    public void keyExchangeSelectsTheFileAndReturnsItsCipherSpecAndShortValue() throws Exception {
        CardReader reader = reader(true, 1);
        byte[] response = KeyExchangeCommand.exchangeKeys(reader.card, reader.card.getKeyCipher(), reader.keyStore, apdu(2, hex(REF_A)));
        // 74565 is 0x12345: only its low 16 bits are reported.
        assertArrayEquals(hex("0E0200" + "0004C1C2C3C4" + "010400002345"), response);
        assertSelected(reader.card);
    }

    @Test
    public void keyExchangeRefusesLengthUnknownKeySourceKeyAndDisabledReadValue() throws Exception {
        CardReader reader = reader(true, 1);
        // A reference with one extra byte is refused with the length status 2.
        assertEquals(2, refused(2, () -> exchangeKeys(reader, apdu(2, hex(REF_A + "00")))));
        // REF_B matches no deployment.
        assertEquals(1, refused(2, () -> exchangeKeys(reader, apdu(2, hex(REF_B)))));
        // The same file with source key id 2 is refused with 1.
        assertEquals(1, refused(2, () -> exchangeKeys(reader(true, 2), apdu(2, hex(REF_A)))));
        CardReader disabled = reader(false, 0);
        assertEquals(1, refused(2, () -> exchangeKeys(disabled, apdu(2, hex(REF_A)))));
        // The file was selected before the read permission was checked.
        assertSelected(disabled.card);
    }

    @Test
    public void readValueReportsTheParametersInTheLayoutTheReadPermissionChooses() throws Exception {
        CardReader readable = reader(true, 1);
        // Readable layout: 0x0F = 15 = 12 parameter bytes + 2-byte value + 1 trailing byte. The
        // total 0x13 = 19 adds the four bytes 06 00 01 0F.
        assertArrayEquals(concat(hex("13060001" + "0F"), PARAMETERS, hex("2345" + "01")),
                ReadValueCommand.readValue(readable.card, readable.card.getKeyCipher(), readable.keyStore, apdu(6, hex(REF_A))));
        assertSelected(readable.card);
        CardReader unreadable = reader(false, 0);
        // Unreadable layout: the value widens to 4 bytes, so 0x11 = 17 and 0x15 = 21. The trailing
        // byte equals source_key_id here (0), as it does in the other two replies (1).
        assertArrayEquals(concat(hex("15060002" + "11"), PARAMETERS, hex("00012345" + "00")),
                ReadValueCommand.readValue(unreadable.card, unreadable.card.getKeyCipher(), unreadable.keyStore, apdu(6, hex(REF_A))));
        // An unknown reference is refused with 1; no key cipher is passed for this call.
        assertEquals(1, refused(6, () -> ReadValueCommand.readValue(unreadable.card, null, unreadable.keyStore, apdu(6, hex(REF_B)))));
    }

    @Test
    public void selectFileReportsTheParametersAndTheKeyReference() throws Exception {
        CardReader reader = reader(false, 1);
        // 0x23 = 35 = 2 (code, status) + 12 parameters + 4-byte value + 1 trailing byte + 16 bytes
        // of key reference.
        assertArrayEquals(concat(hex("230B00"), PARAMETERS, hex("00012345" + "01"), hex(REF_A)),
                SelectFileCommand.selectFile(reader.card, reader.card.getKeyCipher(), reader.keyStore, apdu(11, hex(REF_A))));
        assertSelected(reader.card);
        // A three-byte reference is refused with the length status 2.
        assertEquals(2, refused(11, () -> SelectFileCommand.selectFile(reader.card, null, reader.keyStore, apdu(11, new byte[3]))));
    }

    private static byte[] exchangeKeys(CardReader reader, byte[] apdu) throws ApduException {
        return KeyExchangeCommand.exchangeKeys(reader.card, reader.card.getKeyCipher(), reader.keyStore, apdu);
    }

    private static void assertSelected(CardSession card) {
        assertEquals(CardState.eLC_State_file_selected, card.getState());
        assertArrayEquals(hex(REF_A), card.getKeyRef().toBytes());
    }

    /** The handler refuses with the response {02, code, status}; returns the status. */
    static byte refused(int code, ThrowingRunnable handler) {
        // Asserts the exact refusal response and returns its status for the caller to compare.
        ApduException e = assertThrows(ApduException.class, handler);
        assertArrayEquals(new byte[] {2, (byte) code, e.getStatus()}, e.getResponse());
        return e.getStatus();
    }
}
