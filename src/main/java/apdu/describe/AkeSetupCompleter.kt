/*
 * Hands the AKE setup key over, touches the AkeKeySetup companion, then passes the same key to
 * KeySetupHandler.setup.
 */
@file:JvmName("AkeSetupCompleter")

package apdu.describe

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

fun completeSetup(akeSetupKey: SetupAkeKey) {
    akeSetupKey.handOver()
    AkeKeySetup.Companion
    KeySetupHandler.setup(akeSetupKey)
}
