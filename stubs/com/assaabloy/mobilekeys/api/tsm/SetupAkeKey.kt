// Stand-in for the mobile-keys SDK's SetupAkeKey (com.assaabloy, no registry serves it): a key for the
// authenticated key exchange, handed over by the trusted service manager. Its one called method here marks
// the key as handed over.
package com.assaabloy.mobilekeys.api.tsm

class SetupAkeKey {
    var handedOver = false
        private set

    fun handOver() {
        handedOver = true
    }
}
