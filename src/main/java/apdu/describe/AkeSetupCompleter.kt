@file:JvmName("AkeSetupCompleter")

package apdu.describe

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

fun completeSetup(akeSetupKey: SetupAkeKey) {
    akeSetupKey.bnnn006E006E006En()
    AkeKeySetup.Companion
    KeySetupHandler.setup(akeSetupKey)
}
