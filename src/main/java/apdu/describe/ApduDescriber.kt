/*
 * Turns raw Seos APDU command and response bytes into one-line, human-readable descriptions for
 * logging. A command is described by building template commands with SeosApduFactory and comparing
 * headers in a fixed order; the first template that matches picks the label, and the command data
 * is then read as TLV or Seos objects to add detail. A response is described from its status word
 * and data length. Each public entry point catches any exception and returns a fallback string
 * with the formatted exception and the raw hex, so callers never see a throw.
 */
package apdu.describe

import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.domain.SeosTag
import com.assaabloy.seos.access.internal.util.BitOperation
import com.assaabloy.seos.access.util.SeosConstants
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.util.Arrays

object ApduDescriber {
    private val LOG : Logger = LoggerFactory.getLogger(ApduDescriber::class.java)!!

    /**
     * Key reference given to the factory methods that need one when template commands are built;
     * these templates are only used for header comparison.
     */
    private var keyReference: Byte = 0x01;
    /**
     * Empty AID list and empty OID used only as arguments for building templates, since matching
     * looks at headers rather than the data these would produce.
     */
    private val adfAidList = arrayOf<ByteArray>();
    private val applicationOid =  Oid(byteArrayOf())

    /**
     * First data byte that marks a GET DATA request as a tag list; the branch that uses it skips
     * this tag and one length byte before printing.
     */
    private var tagListTag: Byte = 0x5C
    /**
     * First data byte that marks a GET DATA request as an extended header list; only this single
     * byte is skipped before printing.
     */
    private var extendedHeaderListTag: Byte = 0x4D
    private val emptyBytes = byteArrayOf()

    @JvmStatic
    fun describeApduCommand(command: ApduCommand): String {
        try {
            // Any exception thrown while formatting is caught below, and the result is a fallback
            // text built from the exception and the command's own hex.
            return formatCommand(command)
        } catch (e: Exception) {
            return StringDecoder.decodeWithKey("", 'R', ';', '\u0001') + ExceptionFormatter.format(e) + StringDecoder.decode("", '\u00cc', '\u0005') + command.toHexString() + StringDecoder.decodeWithKey("", '\u00a3', 't', '\u0000')
        }
    }

    @JvmStatic
    fun decodeCommand(bytes: ByteArray): String {
        try {
            // Parse failures are caught here. Formatting failures are already caught inside
            // describeApduCommand, so this catch only sees errors from parsing.
            val command = ApduCommand.parse(bytes)
            return describeApduCommand(command)
        } catch (e: Exception) {
            return StringDecoder.decode("", '\u00f0', '\u0000') + ExceptionFormatter.format(e) + StringDecoder.decodeWithKey("", 'k', 'y', '\u0000') + HexUtils.toHex(bytes) + StringDecoder.decode("", 'K', '\u0004')
        }
    }

    @JvmStatic
    fun decodeResult(bytes: ByteArray): String {
        try {
            // formatResult has its own catch, so this catch only handles exceptions thrown while
            // constructing ApduResult from the bytes.
            return formatResult(ApduResult(bytes))
        } catch (e: Exception) {
            return StringDecoder.decodeWithKey("", '\u00eb', '\u00ce', '\u0003') + ExceptionFormatter.format(e) + StringDecoder.decode("", '\u00ef', '\u0001') + HexUtils.toHex(bytes) + StringDecoder.decode("", '\u00cd', '\u0001')
        }
    }

    @JvmStatic
    fun formatResult(result: ApduResult): String {

        try {
            return describeResult(result)
        } catch (e: Exception) {
            return StringDecoder.decodeWithKey("", '[', '\n', '\u0001') + ExceptionFormatter.format(e) + StringDecoder.decode("", '\u00f3', '\u0002')
        }
    }

    /**
     * Builds the response text from three parts: a section of the status word's toString, that
     * status word as hex, and the data length when there is data.
     */
    private fun describeResult(result: ApduResult): String {
        val dataLengthString: String
        if (result.hasData())
            // The data length is filled into a decoded format template. It is left empty when the
            // response carries no data.
            dataLengthString = String.format(StringDecoder.decodeWithKey("", '\u00ce', '*', '\u0003'), result.data().size)
        else
            dataLengthString = ""

        var statusString = result.status().toString()

        // Keeps only the part of the status text from the start of the first marker up to, but not
        // including, the second marker. If either marker is missing, indexOf returns -1, substring
        // throws, and formatResult's catch produces the fallback.
        val first = statusString.indexOf(StringDecoder.decode("", '\u0094', '\u0002'), 0, false)
        val second = statusString.indexOf(StringDecoder.decode("", '\u000e', '\u0002'))
        statusString = statusString.substring(first, second)
        statusString = statusString.replace(StringDecoder.decodeWithKey("", '\u00c9', '\u00d5', '\u0001'), "")
        statusString = statusString.replace(StringDecoder.decode("", '\u00f6', '\u0003'), "")
        statusString = statusString.replace(StringDecoder.decode("", 'm', '\u0005'), StringDecoder.decodeWithKey("", '\u008c', '\u00cb', '\u0001'))
        return statusString +
                StringDecoder.decode("", '4', '\u0004') + result.status().toHexString() +
                StringDecoder.decode("", '\u00f2', '\u0002') + dataLengthString
    }


    /**
     * Checks template commands one after another, and the first match wins. matchesCommand can
     * accept a command when only its first three header bytes agree, so moving a check earlier can
     * change the label that a later command type receives.
     */
    private fun formatCommand(command: ApduCommand): String {

        var prefix = ""
        // The combined secure-messaging-and-chained label has to be tested first, because
        // otherwise either single-flag branch would catch that case.
        if (command.usesSecureMessaging() && command.isChained())
            prefix = StringDecoder.decode("", 'A', '\u0003')
        else if (command.isChained())
            prefix = StringDecoder.decodeWithKey("", '\u007f', '\u008f', '\u0003')
        else if (command.usesSecureMessaging())
            prefix = StringDecoder.decode("", '\u009a', '\u0004')

        var expected = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decode("", '\u0007', '\u0001') + HexUtils.toHex(command.data)
        }

        expected = SeosApduFactory.selectAdfCommand(keyReference, adfAidList)
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decodeWithKey("", 'a', 'k', '\u0002') + joinSeosObjects(command.data)
        }

        expected = SeosApduFactory.listAdfCommand(false, false)
        if(matchesCommand(expected,command)){
            var listadfString = ""
            // The ListADF options come from bits 0 and 1 of header[3]. For example, 0x03 has both
            // bits set and selects the first label, 0x01 or 0x02 selects one of the single-bit
            // labels, and 0x00 leaves the suffix empty.
            if (BitOperation.isBitSet(command.header[3],0) && BitOperation.isBitSet(command.header[3],1)) {
                listadfString = StringDecoder.decode("", '\u00e1', '\u0000')
            } else if (BitOperation.isBitSet(command.header[3],0)) {
                listadfString = StringDecoder.decodeWithKey("", '\u008c', '\u00ee', '\u0001')
            } else if (BitOperation.isBitSet(command.header[3],1)) {
                listadfString = StringDecoder.decode("", '\u0001', '\u0000')
            }

            return prefix + StringDecoder.decodeWithKey("", '\u00fa', '\u0092', '\u0000') + listadfString
        }


        expected = SeosApduFactory.selectGlobalAdfWithResponseCommand(keyReference)
        if(matchesCommand(expected,command)){
            return String.format(StringDecoder.decodeWithKey("", '\u00c8', 'E', '\u0003'), prefix, command.header[3])
        }

        expected = SeosApduFactory.selectGlobalAdfCommand()
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decodeWithKey("", '\u0090', '\u0097', '\u0003')
        }

        expected = SeosApduFactory.getChallengeCommand(keyReference, ByteArray(0))
        if(matchesCommand(expected,command)){
            var keyStatusString = ""
            // If the data can't be parsed as TLV, tlv is null and no key status is added. When
            // both tags are present, the response tag takes precedence over the challenge tag.
            val tlv = parseResponseData(command)
            if (tlv != null) {
                if (tlv.contains(TlvSet.responseTag)) {
                    keyStatusString = StringDecoder.decodeWithKey("", 't', '4', '\u0003')
                } else if (tlv.contains(TlvSet.challengeTag)) {
                    keyStatusString = StringDecoder.decodeWithKey("", '\u00e3', '\u00d7', '\u0001')
                }
            }
            return String.format(StringDecoder.decodeWithKey("", '\u00f9', '\u00c4', '\u0000'), prefix, keyStatusString, command.header[3], HexUtils.toHex(command.data))
        }

        expected = SeosApduFactory.getDataCommand(emptyBytes)
        if(matchesCommand(expected,command)){
            var txString = ""
            val commandData = command.data
            if (hasData(command)) {
                // For example, data 5C 02 5F 10 prints the hex of 5F 10, because the copy starts
                // at index 2. Data that starts with 0x4D is copied from index 1. Any other first
                // byte adds no detail.
                if (commandData[0] == tagListTag) {
                    txString = StringDecoder.decodeWithKey("", '\u0005', 'S', '\u0000') + HexUtils.toHex(Arrays.copyOfRange(commandData, 2, commandData.size))
                } else if (commandData[0] == extendedHeaderListTag) {
                    txString = StringDecoder.decodeWithKey("", '\u00da', '\u00ea', '\u0000') + HexUtils.toHex(Arrays.copyOfRange(commandData, 1, commandData.size))
                }
            }

            return prefix + StringDecoder.decodeWithKey("", '\u00c4', '\u00e8', '\u0003') + txString

        }
        expected = SeosApduFactory.putDataCommand()
        if(matchesCommand(expected,command)){

            var obj = formatPutData(command)

            // The object label is only prepended when formatPutData found a Seos object, so PUT
            // DATA with no readable object shows just the command label.
            if (obj.isEmpty())
                obj = ""
            else
                obj = StringDecoder.decodeWithKey("", '\u000b', '\u00ed', '\u0002') + obj

            return prefix + StringDecoder.decode("", '\'', '\u0001') + obj
        }
        expected = SeosApduFactory.amrCommand()
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decode("", 'V', '\u0004') + HexUtils.toHex(command.data)
        }
        expected = SeosApduFactory.removeApplicationCommand(applicationOid)
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decode("", '\u00a0', '\u0005') + joinSeosObjects(command.data)
        }
        expected = SeosApduFactory.getResponseCommand(StatusWord.BYTES_REMAINING)
        if(matchesCommand(expected,command)){
            var bytesRemaining = ""
            // The remaining byte count is shown only when the command carries an Le value.
            if (command.le != null)
                bytesRemaining = String.format(StringDecoder.decode("", '\u0005', '\u0000'), command.le)

            return prefix + StringDecoder.decode("", '(', '\u0001') + bytesRemaining
        }
        expected = SeosApduFactory.activateAdfCommand(applicationOid.seosData(), false)
        // The activate and deactivate checks use matchesHeader, which requires an exact header
        // match with no three-byte fallback. Templates that share their first three header bytes
        // are therefore still told apart.
        if(matchesHeader(expected,command)){
            return prefix + StringDecoder.decode("", 'n', '\u0002') + joinSeosObjects(command.data)
        }

        expected = SeosApduFactory.activateGlobal()
        if(matchesHeader(expected,command)){
            return prefix + StringDecoder.decodeWithKey("", '\u00f5', 'N', '\u0003')
        }
        expected = SeosApduFactory.activateGlobalOneTime()
        if(matchesHeader(expected,command)){
            return prefix + StringDecoder.decode("", '\u00f4', '\u0001')
        }
        expected = SeosApduFactory.deactivateAdfCommand(applicationOid.seosData(), false)
        if(matchesHeader(expected,command)){
            return prefix + StringDecoder.decode("", '>', '\u0000') + joinSeosObjects(command.data)
        }
        expected = SeosApduFactory.deactivateGlobalCommand()
        if(matchesHeader(expected,command)){
            return prefix + StringDecoder.decode("", ';', '\u0000')
        }
        expected = SeosApduFactory.akeCommand(keyReference)
        if(matchesCommand(expected,command)){
            var idString = ""
            val responseData = parseResponseData(command)
            // Both tag A0 and the response tag must be present. From each one, only the first 16
            // hex characters are shown.
            if (responseData != null && responseData.contains(SeosTag(0xA0)) && responseData.contains(TlvSet.responseTag)) {
                val idBuff = responseData.get(SeosTag(0xA0))
                val responseBuff = responseData.get(TlvSet.responseTag)
                idString =
                    StringDecoder.decodeWithKey("", '\u0097', '\u000b', '\u0000') + HexUtils.toHex(idBuff).substring(0, 16) + StringDecoder.decodeWithKey("", 'h', '\u009b', '\u0000') +
                            StringDecoder.decode("", '\u00ba', '\u0005') + HexUtils.toHex(responseBuff).substring(0, 16) + StringDecoder.decodeWithKey("", ';', 'I', '\u0002')

            }

            return String.format(StringDecoder.decode("", '{', '\u0005'), prefix, idString, command.header[3])
        }
        expected = SeosApduFactory.generalAuthenticateEcc(keyReference)
        if(matchesCommand(expected,command)){
            var contentString = ""
            val ecdhReplyTlvSet = parseResponseData(command)

            if (ecdhReplyTlvSet != null) {
                if (ecdhReplyTlvSet.contains(TlvSet.responseTag)) {
                    // When both tags are present, the response tag takes precedence over the
                    // exponential tag. As in the AKE branch, only the first 16 hex characters are
                    // printed.
                    contentString = StringDecoder.decodeWithKey("", ':', '\u00aa', '\u0001') + HexUtils.toHex(ecdhReplyTlvSet.get(TlvSet.responseTag)).substring(0, 16) + StringDecoder.decode("", '\'', '\u0004')
                } else if (ecdhReplyTlvSet.contains(TlvSet.exponentialTag)) {
                    contentString = StringDecoder.decodeWithKey("", '\u008b', 'b', '\u0001') + HexUtils.toHex(ecdhReplyTlvSet.get(TlvSet.exponentialTag)).substring(0, 16) + StringDecoder.decode("", '\u00cc', '\u0005')
                }
            }

            return String.format(StringDecoder.decode("", '~', '\u0002'), prefix, contentString, command.header[3])
        }
        expected = SeosApduFactory.generalAuthenticateEccTerminalMode(keyReference)
        if(matchesCommand(expected,command)){
            var contentString = ""
            val ecdhReplyTlvSet = parseResponseData(command)

            if (ecdhReplyTlvSet != null) {
                val dataHex = HexUtils.toHex(command.data)

                // The whole data hex is compared to a fixed decoded value before any tag is
                // checked. A match there gets its own label, regardless of what tags the data
                // contains.
                if (StringDecoder.decode("", ')', '\u0005') == dataHex) {
                    contentString = StringDecoder.decodeWithKey("", '\u00ef', 'K', '\u0002')
                } else if (ecdhReplyTlvSet.contains(TlvSet.responseTag)) {
                    contentString = StringDecoder.decode("", '\u00f5', '\u0001') + HexUtils.toHex(ecdhReplyTlvSet.get(TlvSet.responseTag)).substring(0, 16) + StringDecoder.decode("", '\u0088', '\u0004')
                }else if (ecdhReplyTlvSet.contains(TlvSet.exponentialTag)) {
                    contentString = StringDecoder.decode("", '3', '\u0001') + HexUtils.toHex(ecdhReplyTlvSet.get(TlvSet.exponentialTag)).substring(0, 16) + StringDecoder.decodeWithKey("", '\u00f3', '\u00d3', '\u0001')
                }

            }

            return String.format(StringDecoder.decodeWithKey("", '\u00bb', '=', '\u0002'), prefix, contentString, command.header[3])
        }
        expected = SeosApduFactory.adminSelectAdfCommand(adfAidList)
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decode("", 'b', '\u0002') + joinSeosObjects(command.data)
        }
        expected = SeosApduFactory.clearFileSystemCommand()
        if(matchesCommand(expected,command)){
            return prefix + StringDecoder.decode("", '\u00a6', '\u0004')
        }
        expected = SeosApduFactory.initializeFileSystemCommand(ByteArray(0))
        // This is the last template. A command that matches nothing is described with a generic
        // label followed by its complete hex.
        return if(matchesCommand(expected,command)) {
            prefix + StringDecoder.decode("", '\u00e8', '\u0005') + HexUtils.toHex(command.data)
        } else {
            prefix + StringDecoder.decodeWithKey("", '\u0089', '\u00fa', '\u0001') + command.toHexString()
        }

    }

    /**
     * Returns null when the command has no data, or when TLV parsing throws for any reason.
     * Callers treat both cases as having no detail to show.
     */
    private fun parseResponseData(command: ApduCommand): TlvSet? {
        if (hasData(command)) {
            try {
                return TlvSet.parse(command.data)
            } catch (e: Exception) {
                return null
            }

        }

        return null
    }

    private fun hasData(command: ApduCommand): Boolean {
        // The null check guards against a platform-typed array coming from the Java API. Empty
        // data counts the same as no data.
        return command.data != null && command.data.isNotEmpty();
    }

    /**
     * First compares the full header against the template, which is rebuilt with the actual
     * command's secure-messaging and chaining settings. If that comparison fails, it still accepts
     * the command when the first three header bytes agree, so the fourth byte is not checked in
     * that case.
     */
    private fun matchesCommand(expected: ApduCommand, actual: ApduCommand): Boolean {
        val suppliedCommand = expected.copyWithoutData(actual.usesSecureMessaging(), actual.isChained())

        if (!Arrays.equals(actual.header, suppliedCommand.header)) {
            // Fall back to comparing only the first three header bytes
            return Arrays.equals(
                byteArrayOf(suppliedCommand.header[0], suppliedCommand.header[1], suppliedCommand.header[2]),
                byteArrayOf(actual.header[0], actual.header[1], actual.header[2])
            )
        }

        return true
    }

    private fun matchesHeader(expected: ApduCommand, actual: ApduCommand): Boolean {
        return Arrays.equals(
            actual.header,
            expected.copyWithoutData(actual.usesSecureMessaging(), actual.isChained()).header
        )
    }

    private fun formatPutData(command: ApduCommand): String {
        val seosObject = readSeosObject(command)
        return if (seosObject != null) {
            // Shows the tag and the data hex of the first Seos object only. Any bytes after that
            // object are not shown.
            String.format(StringDecoder.decode("", '\u00b5', '\u0001'), seosObject.seosTag().tag(), HexUtils.toHex(seosObject.seosData()))

        } else {
            ""
        }
    }

    /**
     * Only IOException is turned into null here. Any other exception propagates to the catch in
     * describeApduCommand.
     */
    private fun readSeosObject(command: ApduCommand): SeosObject? {
        if (hasData(command))
            try {
                return SeosInputStream(command.data).readObject()
            } catch (e: IOException) {
                return null
            }

        return null
    }

    private fun joinSeosObjects(bytes: ByteArray): String {
        try {
            val stream = SeosInputStream(bytes)
            // The sequence is lazy and stops when readObject returns null. Only Oid objects are
            // kept, and the rest are dropped. Because reading happens inside joinToString, an
            // IOException raised while iterating is still caught by the catch below.
            val seosObjectSeq = generateSequence { stream.readObject() }
                .mapNotNull { seosObject ->
                    if (seosObject is Oid) {
                        oidToString(seosObject)
                    } else {
                        null
                    }
                }

            return seosObjectSeq.joinToString(StringDecoder.decodeWithKey("\u000c", '\u00a9', '\u009a', '\u0002'))
        } catch (e: IOException) {
            return StringDecoder.decodeWithKey("", '8', '\n', '\u0002')
        }

    }

    private fun oidToString(oid: Oid): String {
        // The Oid is re-encoded as TLV and parsed by BouncyCastle. The id property then gives the
        // dotted-decimal form, for example 1.2.3.
        val asn1ObjectIdentifier = ASN1ObjectIdentifier.getInstance(oid.tlvEncode())
        return asn1ObjectIdentifier.id
    }

}
