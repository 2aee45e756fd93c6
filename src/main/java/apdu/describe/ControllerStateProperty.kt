/*
 * Exposes a controller's state as a mutable property reference that reads and writes the same
 * field as ControllerLockProperty. The owner is MobileKeyBleController, and the name and signature
 * come from StringDecoder.
 */
package apdu.describe

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ControllerStateProperty(controller: MobileKeyBleController) : MutablePropertyReference0(controller) {
    override fun get(): Any? = (receiver as MobileKeyBleController).state

    /**
     * The cast accepts null and throws ClassCastException for any value that is not a
     * ControllerState.
     */
    override fun set(value: Any?) {
        (receiver as MobileKeyBleController).state = value as ControllerState?
    }

    override val name: String
        get() = StringDecoder.decode("", '\u001e', '\u0002')

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(MobileKeyBleController::class.java)

    override fun getSignature(): String = StringDecoder.decode("", '}', '\u0000')
}
