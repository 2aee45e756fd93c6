/*
 * Wraps a controller as a mutable property reference whose get and set both go to its state field.
 * The owner is MobileKeyBleController, and the name and signature are produced by StringDecoder on
 * each read.
 */
package apdu.describe

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ControllerLockProperty(controller: MobileKeyBleController) : MutablePropertyReference0(controller) {
    override fun get(): Any? = (receiver as MobileKeyBleController).state

    /**
     * Null is stored as null, while any non-null value that is not a ControllerState makes the
     * cast throw ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as MobileKeyBleController).state = value as ControllerState?
    }

    override val name: String
        get() = StringDecoder.decode("", '\u0089', '\u0003')

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(MobileKeyBleController::class.java)

    override fun getSignature(): String = StringDecoder.decodeShifted("", '\u00d0', '\u0092', '\u0001')
}
