/*
 * Each reader callback carries the RfInterface the reader used, BLE or NFC_HCE; file events pass
 * the affected file, so a listener can tell which entry was touched.
 */
package com.telmerex.mobile.sdk.api.listener;

import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;

/** What a reader in range does with the device: connect, read or write files, exchange LC messages. */
public interface TelmerexReaderEventListenerV2 extends TelmerexMobileSdkBaseEventListener {

    void readerAddedLcMessageEvent(int messageCount, RfInterface rfInterface);

    void readerConnectEvent(long rfId, TelmerexMobileSdkFileAddressingMode addressingMode, int maxTransceiveTimeMs,
                            RfInterface rfInterface);

    /**
     * lcMessageMode tells whether data was protected with the file keys or sent plain.
     */
    void readerLcMessageEvent(byte[] data, LcMessageMode lcMessageMode, RfInterface rfInterface);

    /**
     * Carries no message data, only the mode and the interface.
     */
    void readerLcMessagePollingEvent(LcMessageMode lcMessageMode, RfInterface rfInterface);

    void readerReadFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    /**
     * Sub-file events name both the sub-file and the file it belongs to.
     */
    void readerReadSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface);

    void readerWriteFileEvent(TelmerexNeonFile file, RfInterface rfInterface);

    void readerWriteSubFileEvent(TelmerexNeonSubFile subFile, TelmerexNeonFile file, RfInterface rfInterface);
}
