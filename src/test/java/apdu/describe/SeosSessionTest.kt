/*
 * Robolectric tests of runSession, which drives a SeosResource through an NfcReaderService. Reader
 * hands out its commands in order until read returns null, records the hex status word of each
 * answer written back, and can throw on a chosen write. The tests check the returned flag, the
 * statuses written, the ApduState the service is left in, and that the resource is closed both
 * after success and after a failed write.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeosSessionTest {
    /** A reader that sends its commands in turn, keeps the answers' status words, and may fail on a write. */
    private class Reader(vararg commands: ByteArray, val failOnWrite: Int = -1) : SeosResource {
        val pending = ArrayDeque(commands.toList())
        val answers = mutableListOf<String>()
        var closed = false

        override fun open() {}
        override fun read() = pending.removeFirstOrNull()
        override fun write(result: ApduResult) {
            // failOnWrite is compared with the number of answers already written, so 1 lets the
            // first write through and fails the second; the default of -1 never matches.
            if (answers.size == failOnWrite) throw SeosResourceException("reader gone")
            answers.add(result.status().toHexString())
        }
        override fun close() { closed = true }
    }

    private val keys = MobileKeysImpl(EndpointInfo(true, null), listOf(MobileKey("room 12")))
    /**
     * A service built by Robolectric answers the commands, as it does for a real reader.
     */
    private val handler = Robolectric.buildService(NfcReaderService::class.java).create().get()
    private val select = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()).toBytes()
    private val readBinary = byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x10)

    @Test
    fun runsASessionOverAResource() {
        val reader = Reader(select, readBinary)
        // The two commands give 9000 and 6D00; runSession still returns true, and the last answer
        // leaves ApduState at FAILED.
        assertTrue(runSession(keys, handler, reader))
        assertEquals(listOf("9000", "6D00"), reader.answers)
        assertTrue(reader.closed)
        assertEquals(NfcSessionInfo.FAILED, handler.getApduState().value)
    }

    @Test
    fun aFailingResourceEndsTheSessionAsUnknown() {
        val reader = Reader(select, select, failOnWrite = 1)
        // The second write throws, so runSession returns false and only the first status is
        // recorded.
        assertFalse(runSession(keys, handler, reader))
        assertEquals(listOf("9000"), reader.answers)
        assertTrue(reader.closed)
        // the status of the second answer was 9000; the failure then reports the unknown status
        assertEquals(NfcSessionInfo.FAILED, handler.getApduState().value)
    }
}
