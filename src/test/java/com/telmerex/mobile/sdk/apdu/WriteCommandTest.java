/*
 * Tests the WRITE DATA and WRITE BLOCK handlers on a freshly created reader. Requests are MACed
 * with the reader's session, successful replies are MAC-checked, and the stored bytes are read
 * back from the key store through stored. The refusal tests change the access key, the MAC, the
 * range, the length or the session's key reference one at a time and compare the status codes. The
 * two handlers use different codes for the same fault: write-data uses 0x80 for a read-only key
 * and 0x81 for another file's key reference; write-block uses 4 and 1 for these two cases.
 */
package com.telmerex.mobile.sdk.apdu;

import static com.telmerex.mobile.sdk.apdu.CardReader.RO;
import static com.telmerex.mobile.sdk.apdu.CardReader.RW;
import static com.telmerex.mobile.sdk.apdu.CardReader.WO;
import static com.telmerex.mobile.sdk.apdu.CardReader.hex;
import static com.telmerex.mobile.sdk.apdu.SelectCommandTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** WRITE DATA (4, plain data) and WRITE BLOCK (8, encrypted data) into the selected file. */
@RunWith(RobolectricTestRunner.class)
public class WriteCommandTest {

    /**
     * 16 bytes, one whole block for WRITE BLOCK.
     */
    private static final byte[] BLOCK = "ABCDEFGHIJKLMNOP".getBytes();

    private final CardReader reader = new CardReader();

    @Test
    public void writeDataStoresThePlainDataAndAnswersMaced() throws Exception {
        reader.authenticate(2, WO);
        // Offset 8, length 16. The reply length 10 is code and status (2) plus the 8-byte MAC.
        assertArrayEquals(new byte[] {10, 4, 0}, reader.checkMac(writeData(reader.maced(4, new byte[] {0, 8, 16}, BLOCK))));
        assertArrayEquals(BLOCK, stored(8));
        assertEquals(Collections.singletonList("written 9001 8+16"), reader.events);
    }

    @Test
    public void writeDataRefusesWrongStateMacKeyRangeAndLength() throws Exception {
        reader.authenticate(0, RO);
        assertEquals((byte) 0x80, refused(4, () -> writeData(reader.maced(4, new byte[] {0, 8, 16}, BLOCK))));
        reader.authenticate(1, RW);
        byte[] forged = reader.maced(4, new byte[] {0, 8, 16}, BLOCK);
        // Index 5 is the first data byte, after the length byte, the code and the three parameter
        // bytes.
        forged[5] ^= 1;
        assertEquals((byte) 0x80, refused(4, () -> writeData(forged)));
        // 60 + 16 is refused as out of range.
        assertEquals(3, refused(4, () -> writeData(reader.maced(4, new byte[] {0, 60, 16}, BLOCK))));
        // The declared length 17 does not match the 16 data bytes sent.
        assertEquals(2, refused(4, () -> writeData(reader.maced(4, new byte[] {0, 8, 17}, BLOCK))));
        reader.card.setKeyRef(new FileKeyRef(hex(CardReader.REF_B)));
        assertEquals((byte) 0x81, refused(4, () -> writeData(reader.maced(4, new byte[] {0, 8, 16}, BLOCK))));
    }

    @Test
    public void writeBlockDecryptsTheBlockAndStoresIt() throws Exception {
        reader.authenticate(1, RW);
        // A four-byte offset of 32 and a length of 16, followed by the block encrypted under the
        // session.
        byte[] apdu = reader.maced(8, new byte[] {0, 0, 0, 32, 16}, reader.encrypt(BLOCK));
        assertArrayEquals(new byte[] {10, 8, 0}, reader.checkMac(writeBlock(apdu)));
        assertArrayEquals(BLOCK, stored(32));
        assertEquals(Collections.singletonList("written 9001 32+16"), reader.events);
    }

    @Test
    public void writeBlockRefusesWrongStateMacKeyAndRange() throws Exception {
        reader.authenticate(0, RO);
        // A read-only key is refused with 4 here, where WRITE DATA answers 0x80.
        assertEquals(4, refused(8, () -> writeBlock(reader.maced(8, new byte[] {0, 0, 0, 0, 16}, reader.encrypt(BLOCK)))));
        reader.authenticate(2, WO);
        byte[] forged = reader.maced(8, new byte[] {0, 0, 0, 0, 16}, reader.encrypt(BLOCK));
        // A bad MAC on a block write is refused with 1.
        forged[3] ^= 1;
        assertEquals(1, refused(8, () -> writeBlock(forged)));
        // Offset 56 with length 16 is refused with 3.
        assertEquals(3, refused(8, () -> writeBlock(reader.maced(8, new byte[] {0, 0, 0, 56, 16}, reader.encrypt(BLOCK)))));
        // Eight raw bytes, less than a block, give the length status 2.
        assertEquals(2, refused(8, () -> writeBlock(reader.maced(8, new byte[] {0, 0, 0, 0, 8}, new byte[8]))));
        reader.card.setKeyRef(new FileKeyRef(hex(CardReader.REF_B)));
        assertEquals(1, refused(8, () -> writeBlock(reader.maced(8, new byte[] {0, 0, 0, 0, 16}, reader.encrypt(BLOCK)))));
    }

    private byte[] writeData(byte[] apdu) throws ApduException {
        return WriteDataCommand.writeData(reader.card, reader.card.getKeyCipher(), reader.keyStore, reader, apdu);
    }

    private byte[] writeBlock(byte[] apdu) throws ApduException {
        return WriteBlockCommand.writeBlock(reader.card, reader.card.getKeyCipher(), reader.keyStore, reader, apdu);
    }

    private byte[] stored(int offset) throws Exception {
        // Reads the written range back from the key set of the current key reference, as stored by
        // the handler.
        return reader.keyStore.readData(reader.keyStore.getKeySet(reader.card.getKeyRef(), false), offset, BLOCK.length);
    }
}
