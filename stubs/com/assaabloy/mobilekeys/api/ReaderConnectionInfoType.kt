// Stand-in for the mobile-keys SDK's ReaderConnectionInfoType (com.assaabloy, no registry serves it): how a
// reader exchange went, read off the status word as ISO 7816-4 (5.6) groups them.
package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.apdu.StatusWord

enum class ReaderConnectionInfoType {
    /** 9000: processed. */
    SUCCESS,

    /** 61XX: processed, more data to come. */
    PENDING,

    /** Any warning or error. */
    FAILURE;

    companion object {
        @JvmStatic
        fun fromStatusWord(status: StatusWord) = when {
            status.value == 0x9000 -> SUCCESS
            status.value shr 8 == 0x61 -> PENDING
            else -> FAILURE
        }
    }
}
