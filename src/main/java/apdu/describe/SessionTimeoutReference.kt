/*
 * A bound zero-argument function reference that calls onSessionTimeout on the held
 * NfcReaderService when invoked and returns Unit as Any?. Its name and signature strings are
 * produced by StringDecoder on each read.
 */
package apdu.describe

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class SessionTimeoutReference(service: NfcReaderService) : FunctionReference(0, service), () -> Any? {
    fun invokeSessionTimeout() {
        (receiver as NfcReaderService).onSessionTimeout()
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(NfcReaderService::class.java)

    override val name: String
        get() = StringDecoder.decodeShifted("", ']', '\u00de', '\u0002')

    override fun getSignature(): String = StringDecoder.decode("", '\u00ad', '\u0005')

    override fun invoke(): Any? {
        return invokeSessionTimeout()
    }
}
