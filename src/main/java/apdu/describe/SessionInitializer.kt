/*
 * Each invocation creates a fresh KeysAccessor over mobileKeys and initializes it.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.MobileKeys

class SessionInitializer(@JvmField val mobileKeys: MobileKeys) : () -> KeysAccessor? {
    override fun invoke(): KeysAccessor {
        return KeysAccessor(mobileKeys).apply { initialize() }
    }
}
