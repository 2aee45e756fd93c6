// Stand-in for the mobile-keys SDK's ApiException (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.internal.util

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ApiException @JvmOverloads constructor(val errorCode: InternalErrorCode, cause: Throwable? = null) :
    Exception(errorCode.name, cause) {
    /** The error code, and the cause's message when there is one. */
    fun detailedMessage() = cause?.let { "${errorCode.name}: ${it.message}" } ?: errorCode.name
}
