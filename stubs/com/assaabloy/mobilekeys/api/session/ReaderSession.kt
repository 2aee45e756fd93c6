// Stand-in for the mobile-keys SDK's ReaderSession (com.assaabloy, no registry serves it): one exchange with a
// reader, command by command.
package com.assaabloy.mobilekeys.api.session

import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.Closeable

interface ReaderSession : Closeable {
    fun process(command: ApduCommand): ApduResult
}
