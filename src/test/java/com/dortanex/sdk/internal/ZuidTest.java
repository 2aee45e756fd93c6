/*
 * Checks that a generated unlock Zuid has a 32-character hex form and rebuilds to an equal Zuid
 * from that hex and from its binary form, and that a second one differs.
 */
package com.dortanex.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZuidTest {

    @Test
    public void generatedUnlockZuidRoundTripsThroughItsHexForm() {
        Zuid zuid = Utils.generateUnlockZuid();
        String hex = zuid.asHex();

        assertEquals(32, hex.length());
        assertEquals(zuid, new Zuid(hex));
        // fromStringToBinary turns the hex back into bytes, and the binary constructor must
        // rebuild an equal Zuid.
        assertEquals(zuid, new Zuid(Zuid.fromStringToBinary(hex)));
        assertNotEquals(zuid, Utils.generateUnlockZuid());
    }
}
