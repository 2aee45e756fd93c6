/*
 * Runs one reader session over a Seos resource. Commands taken from the resource go through a
 * ReaderSession, and each response is written back. runSession returns false only when a
 * SeosResourceException stops the exchange, and other exceptions leave use and propagate.
 * createSession builds the ReaderSessionImpl that receives the handler.
 */
package apdu.describe

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.StatusWord

fun runSession(keys: MobileKeys, handler: ApduStatusHandler, resource: SeosResource): Boolean {
    var success = true
    ResourceSession()
            .use { closer ->
                closer.register(resource)
                // Both the resource and the session are registered before open(), so the closer
                // already holds them if open() or the loop throws.
                val session = closer.register(createSession(keys, handler))
                try {
                    resource.open()
                    // generateSequence calls the supplier again and again and ends at its first
                    // null, so the loop stops once the supplier returns nothing.
                    for (e in generateSequence(CommandSupplier(resource))) {
                        val response = session.process(e)
                        resource.write(response)
                    }
                } catch (e: SeosResourceException) {
                    // The logger is only read here; nothing is written to it.
                    handler.logger
                    // The failure is reported as UNKNOWN, and the state is updated only when the
                    // handler returns a non-null result.
                    handler.handleStatus(StatusWord.UNKNOWN)?.also {
                        handler.apduState.update(it)
                    }
                    success = false
                }
            }
    return success
}

/**
 * Creates a reader session that reports its status words to the given handler.
 */
internal fun createSession(keys: MobileKeys, handler: ApduStatusHandler): ReaderSession {
    return ReaderSessionImpl(keys, handler)
}
