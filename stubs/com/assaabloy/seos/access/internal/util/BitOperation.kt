// Stand-in for the Seos SDK's BitOperation (com.assaabloy, no registry serves it). Written from its callers.
package com.assaabloy.seos.access.internal.util

object BitOperation {
    /** Whether bit [bit] (0 = least significant) of [value] is 1. */
    @JvmStatic
    fun isBitSet(value: Byte, bit: Int) = (value.toInt() shr bit) and 1 == 1
}
