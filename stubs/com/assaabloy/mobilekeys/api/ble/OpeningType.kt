// Stand-in for the mobile-keys SDK's OpeningType (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.ble

enum class OpeningType {
    PROXIMITY
}
