// Stand-in for the mobile-keys SDK's MobileKeysApi (com.assaabloy, no registry serves it): the SDK's entry
// point, holding the mobile keys and the reader-connection settings it was initialised with.
package com.assaabloy.mobilekeys.api

class MobileKeysApi private constructor() {
    @Volatile
    private var keys: MobileKeys? = null

    @Volatile
    private var controller: ReaderConnectionController? = null

    val isInitialized: Boolean
        get() = keys != null

    val mobileKeys: MobileKeys
        get() = keys ?: throw IllegalStateException("MobileKeysApi is not initialized")

    val readerConnectionController: ReaderConnectionController
        get() = controller ?: throw IllegalStateException("MobileKeysApi is not initialized")

    @Synchronized
    fun initialize(mobileKeys: MobileKeys, readerConnectionController: ReaderConnectionController) {
        keys = mobileKeys
        controller = readerConnectionController
    }

    companion object {
        private val INSTANCE = MobileKeysApi()

        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
