/*
 * A bound zero-argument function reference that calls restartAttempt on the given NfcReaderService
 * each time it is invoked. invoke returns the Unit result as Any?, and the owner is
 * NfcReaderService.
 */
package apdu.describe

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class RestartAttemptReference(service: NfcReaderService) : FunctionReference(0, service), () -> Any? {
    fun invokeRestartAttempt() {
        (receiver as NfcReaderService).restartAttempt()
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(NfcReaderService::class.java)

    override val name: String
        get() = StringDecoder.decode("", '\"', '\u0001')

    override fun getSignature(): String = StringDecoder.decode("", '\u0007', '\u0005')

    override fun invoke(): Any? {
        return invokeRestartAttempt()
    }
}
