/*
 * An event of type WITH_KEY_COUNT that carries the given key count as its single value, stored
 * under a key held in the companion object.
 */
package apdu.describe

internal class KeyCountEvent(
        keyCount: Int
) : ParameterizedEvent(Event.EventType.WITH_KEY_COUNT, KEY_COUNT to keyCount) {
    companion object {
        private var KEY_COUNT: String = HiddenStrings.decodeWithChars("", 'a', '\u0005')

        val keyCountName
            get() = KEY_COUNT

        init {
            // This runs after the property initializer above, so it sets the key that keyCountName
            // returns and every new event uses.
            KEY_COUNT = HiddenStrings.decodeWithChars("", '=', '\u0000')
        }
    }
}
