package apdu.describe

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Extension function to get an unsigned, 8-digit hex string representation of an integer.
 */
fun Int.toHex8(): String = (toLong() and 0xffffffffL).toString(16).padStart(8, '0')

/**
 * Hex string of the identity hash code of the receiver.
 */
fun <T> T.identityHex(): String = System.identityHashCode(this).toHex8()

/**
 * Logger named after the type and the identity of the instance.
 */
inline fun <reified T> getLoggerFor(instance: T): Logger =
    LoggerFactory.getLogger("${T::class.java.simpleName}${instance.identityHex()}")

/**
 * Logger for the type of the instance.
 */
inline fun <reified T> getClassLogger(instance: T): Logger = LoggerFactory.getLogger(T::class.java)!!
