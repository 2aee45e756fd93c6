// Stand-in for the mobile-keys SDK's NfcParameters (com.assaabloy, no registry serves it): when and how the
// phone answers NFC readers, as the SDK's user configured it.
package com.assaabloy.mobilekeys.api.hce

class NfcParameters(
    private val predicate: AttemptNfcPredicate,
    private val withScreenOff: Boolean,
    private val transactionsNeeded: Int,
    private val backOffMillis: Long,
    private val timeoutMillis: Int
) {
    /** Decides, at each reader contact, whether NFC is to be attempted. */
    fun interface AttemptNfcPredicate {
        fun attemptNfc(): Boolean
    }

    fun attemptNfcPredicate() = predicate

    fun attemptNfcWithScreenOff() = withScreenOff

    fun numberOfNfcTransactionsNeeded() = transactionsNeeded

    fun transactionBackOff() = backOffMillis

    fun timeout() = timeoutMillis
}
