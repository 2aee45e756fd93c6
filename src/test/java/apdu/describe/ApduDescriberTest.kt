package apdu.describe

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.util.SeosConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// The describer's own texts are hidden strings, which are not decoded (they are empty): what shows is the
// part each description takes from the command or the result.
class ApduDescriberTest {
    /**
     * DER encoding: 0x2B is 1.3 (40 × 1 + 3), followed by 6, 1, 4, 1 and 99.
     */
    private val oid = byteArrayOf(0x2B, 0x06, 0x01, 0x04, 0x01, 0x63) // 1.3.6.1.4.1.99

    @Test
    fun describesAndDecodesBuiltCommandsAndResults() {
        val aid = SeosConstants.getSeosAppletAid()
        // A SELECT by AID is described as the AID in hex.
        assertEquals(HexUtils.toHex(aid), ApduDescriber.decodeCommand(SeosApduFactory.selectAidCommand(aid).toBytes()))
        // A SELECT ADF is described by its OIDs in dotted form.
        assertEquals("1.3.6.1.4.1.99", ApduDescriber.describeApduCommand(SeosApduFactory.selectAdfCommand(1, arrayOf(oid))))
        // GET DATA with a tag list (5C): the requested tags
        val getData = SeosApduFactory.getDataCommand(byteArrayOf(0x5C, 0x02, 0x5F, 0x2D))
        assertEquals("5F2D", ApduDescriber.decodeCommand(getData.toBytes()))
        // a command the SDK does not send is shown whole
        assertEquals("00B0000010", ApduDescriber.decodeCommand(byteArrayOf(0x00, 0xB0.toByte(), 0x00, 0x00, 0x10)))
        // Only the status word, the last two bytes, is shown; the data 01 02 is dropped.
        assertEquals("6110", ApduDescriber.decodeResult(byteArrayOf(0x01, 0x02, 0x61, 0x10)))
    }

    @Test
    fun chainedAndSecureCommandsMatchTheirPlainForm() {
        val plain = SeosApduFactory.selectAdfCommand(1, arrayOf(oid))
        val chainedSecure = plain.copyWithoutData(true, true)
        // The 4-byte header carries the chaining and secure-messaging bits, followed by Lc and the
        // plain data.
        val withData = ApduCommand.parse(chainedSecure.toBytes().copyOf(4) + byteArrayOf(plain.data.size.toByte()) + plain.data)
        assertTrue(withData.usesSecureMessaging() && withData.isChained())
        // The description ignores the chaining and secure-messaging bits.
        assertEquals("1.3.6.1.4.1.99", ApduDescriber.describeApduCommand(withData))
    }

    @Test
    fun errorsAreDescribedWithTheBytes() {
        val shortCommand = ApduDescriber.decodeCommand(byteArrayOf(0x00, 0xA4.toByte()))
        // A failure is described as the exception name, ending with the input in hex.
        assertTrue(shortCommand, shortCommand.startsWith("IllegalArgumentException") && shortCommand.endsWith("00A4"))
        val noStatus = ApduDescriber.decodeResult(byteArrayOf(0x90.toByte()))
        assertTrue(noStatus, noStatus.startsWith("IllegalArgumentException") && noStatus.endsWith("90"))
        // an AKE answer whose objects are shorter than the 8 bytes shown fails inside the description
        val ake = SeosApduFactory.akeCommand(1)
        // Lc 6, then objects A0 and 82 carrying one byte each.
        val akeWithShortTlv = ApduCommand.parse(ake.header + byteArrayOf(6, 0xA0.toByte(), 1, 7, 0x82.toByte(), 1, 9))
        val described = ApduDescriber.describeApduCommand(akeWithShortTlv)
        assertTrue(described, described.startsWith("StringIndexOutOfBoundsException") && described.endsWith(akeWithShortTlv.toHexString()))
        // truncated TLV in a select: the OIDs cannot be read
        val cut = ApduCommand.parse(SeosApduFactory.selectAdfCommand(1, arrayOf(oid)).header + byteArrayOf(3, 0x06, 0x06, 0x2B))
        // An unreadable select gives no OIDs and does not fail.
        assertEquals("", ApduDescriber.describeApduCommand(cut))
    }
}
