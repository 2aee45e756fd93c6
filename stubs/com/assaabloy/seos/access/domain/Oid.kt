// Stand-in for the Seos SDK's Oid (com.assaabloy, no registry serves it): an OBJECT IDENTIFIER data object
// (tag 06) holding the DER content bytes of the identifier. Written from its callers in apdu.describe.
package com.assaabloy.seos.access.domain

class Oid(value: ByteArray) : SeosObject(TAG, value) {
    companion object {
        @JvmField
        val TAG = SeosTag(0x06)
    }
}
