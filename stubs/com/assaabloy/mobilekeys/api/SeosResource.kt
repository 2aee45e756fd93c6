// Stand-in for the mobile-keys SDK's SeosResource (com.assaabloy, no registry serves it): a channel to a Seos
// reader, which sends commands and takes their answers. The SDK's caller hands one in.
package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.apdu.ApduResult
import java.io.Closeable

interface SeosResource : Closeable {
    @Throws(SeosResourceException::class)
    fun open()

    /** The reader's next command APDU, or null once the reader is done. */
    @Throws(SeosResourceException::class)
    fun read(): ByteArray?

    @Throws(SeosResourceException::class)
    fun write(result: ApduResult)
}
