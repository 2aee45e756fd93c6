// Stand-in for the mobile-keys SDK's SeosResourceException (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api

class SeosResourceException(message: String, cause: Throwable? = null) : Exception(message, cause)
