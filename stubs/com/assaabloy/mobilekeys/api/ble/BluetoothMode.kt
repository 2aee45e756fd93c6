// Stand-in for the mobile-keys SDK's BluetoothMode (com.assaabloy, no registry serves it): the Bluetooth roles
// the phone takes towards lock readers.
package com.assaabloy.mobilekeys.api.ble

enum class BluetoothMode(val central: Boolean, val peripheral: Boolean) {
    CENTRAL(true, false),
    PERIPHERAL(false, true),
    DUAL(true, true)
}
