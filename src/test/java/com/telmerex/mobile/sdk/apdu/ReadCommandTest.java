/*
 * Tests the four read handlers by building APDUs with the CardReader helper and passing them
 * straight to each static handler with the reader's card session, key cipher and key store. The
 * handlers' replies and the events the reader records are then checked. Before every test the
 * fixed 32-byte content is written at offset 0 of the current file, so the offsets and lengths in
 * each request index directly into that string. The replies are MAC-checked and, where encrypted,
 * decrypted through the same reader. The refusal form checked by refused is shared with
 * SecureChannelCommandTest.
 */
package com.telmerex.mobile.sdk.apdu;

import static com.telmerex.mobile.sdk.apdu.CardReader.RO;
import static com.telmerex.mobile.sdk.apdu.CardReader.RW;
import static com.telmerex.mobile.sdk.apdu.CardReader.WO;
import static com.telmerex.mobile.sdk.apdu.CardReader.apdu;
import static com.telmerex.mobile.sdk.apdu.CardReader.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.telmerex.mobile.sdk.aj.MessageMode;
import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.keyref.FileKeyRef;
import com.telmerex.mobile.sdk.keystore.KeySet;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** READ FILE (5), READ DATA (3), READ RECORD (7) and READ BLOCK (10). */
@RunWith(RobolectricTestRunner.class)
public class ReadCommandTest {

    private final CardReader reader = new CardReader();
    /**
     * Digits 0 to 9 fill indexes 0 to 9 and the letters a to v fill 10 to 31. So a read at offset
     * 10 of length 4 yields "abcd".
     */
    private final byte[] data = "0123456789abcdefghijklmnopqrstuv".getBytes();

    @Before
    public void storeData() throws Exception {
        // Looks up the key set of the card session's current key reference, so the data lands in
        // the file the handlers will read.
        KeySet keySet = reader.keyStore.getKeySet(reader.card.getKeyRef(), false);
        reader.keyStore.writeData(keySet, 0, data);
    }

    @Test
    public void readFileExchangesPlainFileKeysBeforeAuthentication() throws Exception {
        // The message is queued in PLAIN mode before any authentication. The read-file handler
        // hands it back and reports the reader's own data "abc" as an event.
        reader.card.onLcMessage("hello".getBytes(), MessageMode.PLAIN);
        byte[] response = ReadFileCommand.readFile(reader.card, reader, apdu(5, new byte[] {3}, "abc".getBytes()));
        // The first byte counts the bytes after itself: code, status and data length (3) plus
        // "hello" (5) gives 8. A plain reply carries no MAC.
        assertArrayEquals(CardReader.concat(new byte[] {8, 5, 0, 5}, "hello".getBytes()), response);
        // A request whose data-length byte is 0 is still accepted and produces the second event.
        ReadFileCommand.readFile(reader.card, reader, new byte[] {2, 5, 0});
        assertEquals(Arrays.asList("keys PLAIN abc", "keys read PLAIN"), reader.events);
        // The length byte 2 announces two bytes of data but only 'a' follows, so the request is
        // refused with status 2.
        assertEquals(2, refused(5, () -> ReadFileCommand.readFile(reader.card, reader, new byte[] {3, 5, 2, 'a'})));
    }

    @Test
    public void readFileExchangesEncryptedMacedFileKeysAfterAuthentication() throws Exception {
        reader.authenticate(0, RO);
        reader.card.onLcMessage("hello".getBytes(), MessageMode.ENCRYPTED_MACED_FILE_KEYS);
        byte[] response = reader.checkMac(ReadFileCommand.readFile(reader.card, reader,
                reader.maced(5, new byte[] {3}, reader.encrypt("abc".getBytes()))));
        // 27 = 3 header bytes + 16 bytes of ciphertext + 8 bytes of MAC. The fourth byte keeps the
        // plain length 5, not the padded 16.
        assertArrayEquals(new byte[] {27, 5, 0, 5}, Arrays.copyOf(response, 4));
        // Only the first 5 decrypted bytes are compared, because the rest of the 16-byte block is
        // padding.
        assertArrayEquals("hello".getBytes(), Arrays.copyOf(reader.decrypt(Arrays.copyOfRange(response, 4, 20)), 5));
        assertEquals(Collections.singletonList("keys ENCRYPTED_MACED_FILE_KEYS abc"), reader.events);

        byte[] forged = reader.maced(5, new byte[] {3}, reader.encrypt("abc".getBytes()));
        // Flipping a bit of the trailing MAC is enough to make the read-file handler refuse with
        // 0x80.
        forged[forged.length - 1] ^= 1;
        assertEquals((byte) 0x80, refused(5, () -> ReadFileCommand.readFile(reader.card, reader, forged)));
    }

    @Test
    public void readDataReturnsThePlainDataMaced() throws Exception {
        // Key 2 with write-only access is still allowed to read data.
        reader.authenticate(2, WO);
        // The parameters are a two-byte offset 0,10 followed by length 4, so the reply data is
        // bytes 10 to 13, "abcd".
        byte[] response = reader.checkMac(readData(reader.maced(3, new byte[] {0, 10, 4})));
        assertArrayEquals(new byte[] {15, 3, 0, 4, 'a', 'b', 'c', 'd'}, response);
        assertEquals(Collections.singletonList("read 9001 key 5 10+4"), reader.events);
    }

    @Test
    public void readDataRefusesWrongStateMacRangeAndKey() throws Exception {
        // Before any authentication, even an 11-byte request is refused with status 4.
        assertEquals(4, refused(3, () -> readData(apdu(3, new byte[11]))));
        reader.authenticate(0, RO);
        // The length byte is missing after the two-byte offset, giving status 2.
        assertEquals(2, refused(3, () -> readData(reader.maced(3, new byte[] {0, 10}))));
        byte[] forged = reader.maced(3, new byte[] {0, 10, 4});
        // Changing a byte of the offset after the MAC was computed gives 0x80 rather than a read
        // elsewhere.
        forged[2] = 1;
        assertEquals((byte) 0x80, refused(3, () -> readData(forged)));
        // An offset of 62 with length 4 is refused with the range status 3.
        assertEquals(3, refused(3, () -> readData(reader.maced(3, new byte[] {0, 62, 4}))));
        // With the session pointed at another key reference, the handler refuses with 0x81.
        reader.card.setKeyRef(new FileKeyRef(hex(CardReader.REF_B)));
        assertEquals((byte) 0x81, refused(3, () -> readData(reader.maced(3, new byte[] {0, 10, 4}))));
    }

    @Test
    public void readRecordReturnsTheDataEncryptedAndPadded() throws Exception {
        // The record read takes a four-byte offset (0) and a one-byte length (20).
        reader.authenticate(1, RW);
        byte[] response = reader.checkMac(ReadRecordCommand.readRecord(reader.card, reader.card.getKeyCipher(),
                reader.keyStore, reader, reader.maced(7, new byte[] {0, 0, 0, 0, 20})));
        // The length byte counts the padded data: 3 + 32 + 8.
        assertArrayEquals(new byte[] {43, 7, 0, 32}, Arrays.copyOf(response, 4));
        // 20 bytes are padded to 32 before encryption, so 32 bytes are decrypted and the first 20
        // are compared with the stored data.
        assertArrayEquals(Arrays.copyOf(data, 20), Arrays.copyOf(reader.decrypt(Arrays.copyOfRange(response, 4, 36)), 20));
        assertEquals(Collections.singletonList("read 9001 key 5 0+20"), reader.events);

        // Unlike READ DATA and READ BLOCK, READ RECORD refuses the write-only key 2 with status 4.
        reader.authenticate(2, WO);
        assertEquals(4, refused(7, () -> ReadRecordCommand.readRecord(reader.card, reader.card.getKeyCipher(),
                reader.keyStore, reader, reader.maced(7, new byte[] {0, 0, 0, 0, 20}))));
    }

    @Test
    public void readBlockReadsWholeBlocksEncrypted() throws Exception {
        reader.authenticate(2, WO);
        // Offset 16, length 16: exactly the second block of the stored data.
        byte[] response = reader.checkMac(readBlock(reader.maced(10, new byte[] {0, 0, 0, 16, 16})));
        assertArrayEquals(new byte[] {27, 10, 0, 16}, Arrays.copyOf(response, 4));
        assertArrayEquals(Arrays.copyOfRange(data, 16, 32), reader.decrypt(Arrays.copyOfRange(response, 4, 20)));
        // Offset 8 is not on a 16-byte boundary.
        assertEquals(3, refused(10, () -> readBlock(reader.maced(10, new byte[] {0, 0, 0, 8, 16}))));
        // Length 20 is not a whole number of 16-byte blocks.
        assertEquals(3, refused(10, () -> readBlock(reader.maced(10, new byte[] {0, 0, 0, 16, 20}))));
        // 48 + 32 = 80 runs past the range the handler accepts.
        assertEquals(3, refused(10, () -> readBlock(reader.maced(10, new byte[] {0, 0, 0, 48, 32}))));
        // The offset bytes FF FF FF F0 still give status 3, whether they are read as a large
        // unsigned value or as a negative int.
        assertEquals(3, refused(10, () -> readBlock(reader.maced(10, new byte[] {-1, -1, -1, -16, 16}))));
        // 0x7FFFFFF0 + 16 reaches 2^31, one past Integer.MAX_VALUE, and is refused with 3 like any
        // other out-of-range read.
        assertEquals(3, refused(10, () -> readBlock(reader.maced(10, new byte[] {127, -1, -1, -16, 16}))));
    }

    private byte[] readData(byte[] apdu) throws ApduException {
        return ReadDataCommand.readData(reader.card, reader.card.getKeyCipher(), reader.keyStore, reader, apdu);
    }

    private byte[] readBlock(byte[] apdu) throws ApduException {
        // The block handler is the only one of these read handlers called without the reader as an
        // argument.
        return ReadBlockCommand.readBlock(reader.card, reader.card.getKeyCipher(), reader.keyStore, apdu);
    }

    /** The handler refuses with the response {03, code, status, 00}; returns the status. */
    static byte refused(int code, ThrowingRunnable handler) {
        // Asserts that the handler throws and that the thrown response is exactly {3, code,
        // status, 0}; the first byte counts the three bytes after it.
        ApduException e = assertThrows(ApduException.class, handler);
        assertArrayEquals(new byte[] {3, (byte) code, e.getStatus(), 0}, e.getResponse());
        return e.getStatus();
    }
}
