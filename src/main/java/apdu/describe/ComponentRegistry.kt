package apdu.describe

import java.util.concurrent.ConcurrentHashMap

/** The SDK's components, each found by its class name; the latest registered of a class wins. */
class ComponentRegistry {
    /**
     * Every instance registers itself, replacing any earlier ComponentRegistry under the same
     * name.
     */
    init {
        register(this)
    }

    fun register(component: Any) {
        components[component.javaClass.name] = component
    }

    companion object {
        private val components = ConcurrentHashMap<String, Any>()

        /**
         * Throws rather than giving null for a name never registered.
         */
        fun lookup(name: String): Any = components[name] ?: throw IllegalArgumentException("no component $name")
    }
}
