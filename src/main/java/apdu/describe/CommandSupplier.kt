package apdu.describe

import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.seos.access.apdu.ApduCommand

/** The commands a resource's reader sends, one a call, null once it is done. */
internal class CommandSupplier(private val resource: SeosResource) : () -> ApduCommand? {
    /**
     * A null read ends the series; each non-null read is parsed as one APDU command.
     */
    override fun invoke(): ApduCommand? = resource.read()?.let { ApduCommand.parse(it) }
}
