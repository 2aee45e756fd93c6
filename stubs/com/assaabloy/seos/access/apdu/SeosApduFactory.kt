// Stand-in for the Seos SDK's SeosApduFactory (com.assaabloy, no registry serves it): builders of the commands
// that ApduDescriber recognises, as ISO 7816-4 APDUs. Interindustry commands (CLA 00) keep their ISO INS codes
// (SELECT A4, GET CHALLENGE 84, GET DATA CB, PUT DATA DB, GET RESPONSE C0, GENERAL AUTHENTICATE 87); the others
// use the proprietary class 80. Each command has its own CLA INS P1, except the activate and deactivate
// commands, which differ in P1 P2 only. Where a key reference is given it is P2.
package com.assaabloy.seos.access.apdu

import com.assaabloy.seos.access.domain.Oid

object SeosApduFactory {
    private const val ISO: Byte = 0x00
    private const val PROPRIETARY = 0x80.toByte()
    private const val ACTIVATE = 0x44
    private const val DEACTIVATE = 0x04

    private fun command(cla: Byte, ins: Int, p1: Int, p2: Int, data: ByteArray = ByteArray(0), le: Int? = null) =
        ApduCommand(cla, ins.toByte(), p1.toByte(), p2.toByte(), data, le)

    private fun oids(values: Array<ByteArray>) = values.fold(ByteArray(0)) { all, value -> all + Oid(value).tlvEncode() }

    @JvmStatic fun selectAidCommand(aid: ByteArray) = command(ISO, 0xA4, 0x04, 0x00, aid, 256)
    @JvmStatic fun selectAdfCommand(keyReference: Byte, adfOids: Array<ByteArray>) = command(PROPRIETARY, 0xA5, 0x04, keyReference.toInt(), oids(adfOids), 256)
    @JvmStatic fun adminSelectAdfCommand(adfOids: Array<ByteArray>) = command(PROPRIETARY, 0xA5, 0x05, 0x00, oids(adfOids), 256)
    @JvmStatic fun listAdfCommand(first: Boolean, second: Boolean) = command(PROPRIETARY, 0xA5, 0x08, (if (first) 1 else 0) or (if (second) 2 else 0), le = 256)
    @JvmStatic fun selectGlobalAdfWithResponseCommand(keyReference: Byte) = command(PROPRIETARY, 0xA5, 0x02, keyReference.toInt(), le = 256)
    @JvmStatic fun selectGlobalAdfCommand() = command(PROPRIETARY, 0xA5, 0x01, 0x00)
    @JvmStatic fun getChallengeCommand(keyReference: Byte, data: ByteArray) = command(ISO, 0x84, 0x00, keyReference.toInt(), data, 256)
    @JvmStatic fun getDataCommand(data: ByteArray) = command(ISO, 0xCB, 0x3F, 0xFF, data, 256)
    @JvmStatic fun putDataCommand() = command(ISO, 0xDB, 0x3F, 0xFF)
    @JvmStatic fun amrCommand() = command(PROPRIETARY, 0xA7, 0x00, 0x00)
    @JvmStatic fun removeApplicationCommand(oid: Oid) = command(PROPRIETARY, 0xE4, 0x00, 0x00, oid.tlvEncode())

    /** GET RESPONSE for a 61XX status: Le is XX. */
    @JvmStatic fun getResponseCommand(status: StatusWord) = command(ISO, 0xC0, 0x00, 0x00, le = (status.value and 0xFF).let { if (it == 0) 256 else it })

    @JvmStatic fun activateAdfCommand(oid: ByteArray, oneTime: Boolean) = command(PROPRIETARY, ACTIVATE, 0x04, if (oneTime) 1 else 0, Oid(oid).tlvEncode())
    @JvmStatic fun activateGlobal() = command(PROPRIETARY, ACTIVATE, 0x00, 0x00)
    @JvmStatic fun activateGlobalOneTime() = command(PROPRIETARY, ACTIVATE, 0x00, 0x01)
    @JvmStatic fun deactivateAdfCommand(oid: ByteArray, oneTime: Boolean) = command(PROPRIETARY, DEACTIVATE, 0x04, if (oneTime) 1 else 0, Oid(oid).tlvEncode())
    @JvmStatic fun deactivateGlobalCommand() = command(PROPRIETARY, DEACTIVATE, 0x00, 0x00)
    @JvmStatic fun akeCommand(keyReference: Byte) = command(ISO, 0x87, 0x00, keyReference.toInt(), le = 256)
    @JvmStatic fun generalAuthenticateEcc(keyReference: Byte) = command(ISO, 0x87, 0x01, keyReference.toInt(), le = 256)
    @JvmStatic fun generalAuthenticateEccTerminalMode(keyReference: Byte) = command(ISO, 0x87, 0x02, keyReference.toInt(), le = 256)
    @JvmStatic fun clearFileSystemCommand() = command(PROPRIETARY, 0x0E, 0x00, 0x00)
    @JvmStatic fun initializeFileSystemCommand(data: ByteArray) = command(PROPRIETARY, 0xE0, 0x00, 0x00, data)
}
