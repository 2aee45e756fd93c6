// Stand-in for the mobile-keys SDK's SetupAkeKey (com.assaabloy, no registry serves it): a key for the
// authenticated key exchange, handed over by the trusted service manager. Its one called method keeps the
// name its caller uses; here it marks the key as handed over.
package com.assaabloy.mobilekeys.api.tsm

class SetupAkeKey {
    var handedOver = false
        private set

    fun bnnn006E006E006En() {
        handedOver = true
    }
}
