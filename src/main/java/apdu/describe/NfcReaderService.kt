/*
 * Handles host card emulation traffic by checking each command APDU against mobile key, NFC policy
 * and support checks, then passing it to a ReaderSession. A new session starts and attemptCount
 * rises only when the credential store is newly acquired, not while this service already holds it.
 * After each response an idle timer is posted again. When that timer fires or the reader
 * deactivates, endSessionIfIdle releases the store and closes the session. It then clears the
 * count after the last needed transaction, or schedules resetState on the main looper.
 */
package apdu.describe

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

/**
 * HostApduService dispatching APDU traffic to the SEOS MobileKeysApi ReaderSession.
 */
open class NfcReaderService : HostApduService(), SessionCallback {

    private val serviceLogger: Logger = getClassLogger(this)

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    /**
     * The cast throws ClassCastException unless mobileKeys is a MobileKeysImpl.
     */
    private val credentialStore: CredentialStore
        get() = (mobileKeys as MobileKeysImpl).credentialStore()

    /**
     * Any exception from the endpoint or key lookup counts as having no keys, so traffic is
     * refused instead of failing.
     */
    private fun hasMobileKeys() = try {
        mobileKeys.endpointInfo?.isPersonalized == true && mobileKeys.listMobileKeys().isNotEmpty()
    } catch (e: Exception) {
        false
    }

    open val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private val maxAttempts: Int
        get() = nfcParameters.numberOfNfcTransactionsNeeded()

    private fun isNfcAttemptAllowed() = nfcParameters.attemptNfcPredicate().attemptNfc()

    /**
     * With maxAttempts 2, the first transaction yields 0 and the second yields transactionBackOff,
     * so only the last transaction holds the store for the back-off.
     */
    private val nextDelay: Long
        get() = if (attemptCount < maxAttempts) 0 else transactionBackOff

    private fun isScreenOffAttemptAllowed() = nfcParameters.attemptNfcWithScreenOff()

    private val transactionBackOff: Long
        get() = nfcParameters.transactionBackOff()

    /**
     * A timeout of zero or less means no practical idle limit: 0 becomes Integer.MAX_VALUE ms,
     * while 500 stays 500 ms.
     */
    private val timeoutMillis: Long
        get() = nfcParameters.timeout()
            .takeIf { it > 0 }
            ?.toLong()
            ?: Integer.MAX_VALUE.toLong()

    open fun canProcessNfc() = hasMobileKeys()
            && isNfcAttemptAllowed()
            && (isNfcSupported(applicationContext) || isScreenOffAttemptAllowed())

    open fun createReaderSession(): ReaderSession = createSession(mobileKeys, this)

    /**
     * A new HceSession is built on every access, wrapping the event sink of mobileKeys cast to
     * ConnectionSettings.
     */
    private val hceSession: HceSession
        get() = HceSession((mobileKeys as ConnectionSettings).eventSink())

    override fun getApduState() = ApduState.forService(this)

    override fun tag(): String = StringTransformer.transformWithTable("", '6', '\u008b', '\u0000')

    override fun logger(): Logger = serviceLogger

    override fun handleStatus(status: StatusWord) =
        ReaderConnectionInfoType.fromStatusWord(status).forConnectionType()

    /**
     * takeUnless { it != 1 } keeps the count only when it equals 1, so the initial state is
     * reported for the first transaction and null otherwise.
     */
    override fun startState() = attemptCount
        .takeUnless { it != 1 }
        ?.let { initialState() }

    /**
     * Yields the deactivation state only on the last needed transaction; earlier transactions give
     * null.
     */
    override fun endState() = attemptCount
        .takeUnless { it != maxAttempts }
        ?.let { deactivationReason.forDeactivation() }

    override fun onSessionEvent(hce: HceSession) {
        if (attemptCount == maxAttempts) {
            hce.complete()
        }
    }

    /**
     * Stays -1 until onDeactivated first runs, and resetState reports whatever value is current.
     */
    private var deactivationReason = -1

    override fun onDeactivated(reason: Int) {
        // Remember why the reader link ended.
        deactivationReason = reason
        // Deactivation ends the session through the same path as the idle timeout.
        endSessionIfIdle()
    }

    companion object {
        private const val BACKOFF_DELAY_MS = 750L

        /**
         * Held in the companion, so every instance shares and changes one count.
         */
        private var attemptCount = 0

        /**
         * Main-looper handler created on first use; it runs delayed resetState calls and is
         * cleared when a fresh acquisition starts a transaction.
         */
        private val mainHandler by lazy {
            Handler(Looper.getMainLooper())
        }

        private fun resolveHandler(): Handler {
            return mainHandler
        }
    }

    /**
     * Bound to the looper of the constructing thread; it runs only the idle-timeout callback.
     */
    private val handler = Handler()

    override fun processCommandApdu(bytes: ByteArray, extras: Bundle?): ByteArray? {
        when {

            // Traffic is rejected unless mobile keys are present, an NFC attempt is allowed
            // and either NFC is supported or attempts with the screen off are allowed.
            !canProcessNfc() -> return null

            else -> when {

                // Keep the current reader session.
                credentialStore.isToken(this) -> {
                }
                // Attempt to acquire the credential store; reject the traffic upon failure.
                !credentialStore.acquire(this) -> return null
                // Credential store was acquired successfully
                else -> {
                    // Only a fresh acquisition counts, so further APDUs within a held transaction
                    // leave the count unchanged.
                    attemptCount++
                    // Cancel any pending state reset.
                    resolveHandler().removeCallbacksAndMessages(null)
                    // A new transaction -> create a new ReaderSession.
                    readerSession = createReaderSession()
                }
            }
        }

        // Cancels the pending idle callback so it cannot close the session while this command is
        // processed.
        handler.removeCallbacksAndMessages(null)
        val response = readerSession.process(ApduCommand.parse(bytes)).toBytes()
        // End the session once the reader stays idle past the timeout.
        handler.postDelayed(
            ActionRunnable { endSessionIfIdle() },
            timeoutMillis
        )
        return response
    }

    /**
     * Assigned only after a successful acquire; process and close throw if it was never assigned
     * in this instance.
     */
    private lateinit var readerSession: ReaderSession

    internal fun restartAttempt() = resetState()

    internal fun onSessionTimeout() = endSessionIfIdle()

    /**
     * Completes HCE, reports the deactivation reason, clears the count, then holds the store for
     * whatever back-off remains beyond BACKOFF_DELAY_MS.
     */
    private fun resetState() {
        hceSession.complete()
        getApduState().update(
            deactivationReason.forDeactivation()
        )
        attemptCount = 0
        // Keep the credential store held for the rest of the back-off.
        with(credentialStore) {
            // With a back-off of 2000 ms the store is acquired and released with a 1250 ms delay;
            // a back-off of 750 ms or less skips this step.
            if (transactionBackOff > BACKOFF_DELAY_MS && acquire(this@NfcReaderService)) {
                release(this@NfcReaderService, transactionBackOff - BACKOFF_DELAY_MS)
            }
        }
    }

    private fun endSessionIfIdle() {
        with(credentialStore) {
            // Nothing happens unless release succeeds; nextDelay is 0 mid-sequence and the
            // back-off after the last transaction.
            if (release(this@NfcReaderService, nextDelay)) {
                handler.removeCallbacksAndMessages(null)
                readerSession.close()
                // After the last transaction only the count is cleared; otherwise resetState
                // follows 750 ms later unless a new acquisition removes it.
                if (attemptCount == maxAttempts) {
                    // All transactions are done; start counting again.
                    attemptCount = 0
                } else {
                    // Reset the state after a short delay.
                    with(resolveHandler()) {
                        postDelayed(
                            ActionRunnable {
                                resetState()
                            },
                            BACKOFF_DELAY_MS
                        )
                    }
                }
            }
        }
    }
}
