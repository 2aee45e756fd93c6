// Stand-in for the mobile-keys SDK's InternalErrorCode (com.assaabloy, no registry serves it).
package com.assaabloy.mobilekeys.api.internal

enum class InternalErrorCode {
    ENDPOINT_ERROR,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    SERVER_COMMUNICATION_FAILED
}
