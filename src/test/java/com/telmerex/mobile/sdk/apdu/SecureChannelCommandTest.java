/*
 * Tests the secure channel handler with tunnel APDUs whose plaintext sub-command is encrypted and
 * then MACed under command code 9. Every test runs after authenticating with key 1 and read-write
 * access. Each tunnelled reply goes through open, which checks its MAC, command code and status
 * and then decrypts its payload. Refusals are checked with ReadCommandTest's refused, so they have
 * the form {3, 9, status, 0}.
 */
package com.telmerex.mobile.sdk.apdu;

import static com.telmerex.mobile.sdk.apdu.CardReader.RW;
import static com.telmerex.mobile.sdk.apdu.CardReader.concat;
import static com.telmerex.mobile.sdk.apdu.ReadCommandTest.refused;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.card.ApduException;
import com.telmerex.mobile.sdk.card.CardTypes.CardState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** SECURE CHANNEL (9): sub-commands 0 push/poll, 1 start, 2 continue and 3 finish a transfer. */
@RunWith(RobolectricTestRunner.class)
public class SecureChannelCommandTest {

    private final CardReader reader = new CardReader();

    @Before
    public void authenticate() throws Exception {
        reader.authenticate(1, RW);
    }

    @Test
    public void aPollFetchesTheOutgoingDataAndAPushReachesTheListener() throws Exception {
        // The password becomes the outgoing data that a poll (sub-command 0 with length 0) fetches
        // as {0, 4, "1234"}.
        reader.card.onPassword("1234".getBytes());
        byte[] poll = tunnel(new byte[] {0, 0});
        assertArrayEquals(concat(new byte[] {0, 4}, "1234".getBytes()), open(poll, 0, 6));

        // New pushed data drops what was waiting; nothing waits now: status 0x80.
        byte[] push = tunnel(concat(new byte[] {0, 3}, "PIN".getBytes()));
        // Status 0x80 is reported in the clear, before the encrypted payload.
        assertEquals((byte) 0x80, push[2]);
        assertArrayEquals(new byte[] {0, 0}, open(push, (byte) 0x80, 2));
        assertEquals(Collections.singletonList("pushed PIN"), reader.events);
    }

    @Test
    public void aTransferCollectsItsChunksAndForwardsThemWhole() throws Exception {
        // Finishing without a started transfer is refused with status 1.
        assertEquals(1, refused(9, () -> secureChannel(tunnelApdu(new byte[] {3, 1, 'x'}))));
        open(tunnel(concat(new byte[] {1, 3}, "abc".getBytes())), 0, 2);
        open(tunnel(concat(new byte[] {2, 2}, "de".getBytes())), 0, 2);
        // With forwarding rejected, the finish is refused, yet the collected "abcdef" was still
        // passed to the reader and the transfer stays open.
        reader.acceptForward = false;
        assertEquals(1, refused(9, () -> secureChannel(tunnelApdu(new byte[] {3, 1, 'f'}))));
        assertTrue(reader.card.isTransferActive());

        reader.acceptForward = true;
        // A new start discards the pending chunks, so the next forward carries only "gh".
        open(tunnel(new byte[] {1, 1, 'g'}), 0, 2);
        assertArrayEquals(new byte[] {3, 0}, open(tunnel(new byte[] {3, 1, 'h'}), 0, 2));
        assertEquals(Arrays.asList("forwarded abcdef", "forwarded gh"), reader.events);
    }

    @Test
    public void theChannelRefusesWrongStateMacLengthAndSubCommand() throws Exception {
        byte[] forged = tunnelApdu(new byte[] {0, 0});
        // Breaking the MAC here yields status 1, not the 0x80 that the read handlers use.
        forged[2] ^= 1;
        assertEquals(1, refused(9, () -> secureChannel(forged)));
        // An 8-byte body that did not come from encrypt is refused with the length status 2.
        assertEquals(2, refused(9, () -> secureChannel(reader.maced(9, new byte[8]))));
        // Sub-command 7 is none of 0 to 3, so the handler answers with status 3.
        assertEquals(3, refused(9, () -> secureChannel(tunnelApdu(new byte[] {7, 0}))));
        byte[] apdu = tunnelApdu(new byte[] {0, 0});
        // The APDU was built and MACed while authenticated, so only the state change to challenged
        // causes this refusal.
        reader.card.setState(CardState.eLC_State_challenged);
        assertEquals(1, refused(9, () -> secureChannel(apdu)));
    }

    private byte[] tunnelApdu(byte[] plain) throws Exception {
        return reader.maced(9, reader.encrypt(plain));
    }

    private byte[] tunnel(byte[] plain) throws Exception {
        return secureChannel(tunnelApdu(plain));
    }

    private byte[] secureChannel(byte[] apdu) throws ApduException {
        return SecureChannelCommand.secureChannel(reader.card, reader, apdu);
    }

    /** The response is MACed with this status; returns the first bytes of its decrypted payload. */
    private byte[] open(byte[] response, int status, int length) throws Exception {
        byte[] data = reader.checkMac(response);
        // The length byte counts the remaining bytes plus the 8 MAC bytes that checkMac removed.
        assertArrayEquals(new byte[] {(byte) (data.length - 1 + 8), 9, (byte) status}, Arrays.copyOf(data, 3));
        return Arrays.copyOf(reader.decrypt(Arrays.copyOfRange(data, 3, data.length)), length);
    }
}
