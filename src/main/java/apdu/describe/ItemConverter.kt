package apdu.describe

import java.util.ArrayList

interface ItemConverter : EventMapper {
    fun convert(event: Event?): Event?

    /**
     * Converts all instances in a set of [Event] objects and
     * ensures that null results are removed.
     *
     * @param events The set of events to convert.
     * @return the converted sub-set of events.
     */
    override fun filter(events: Iterable<Event?>): List<Event?>? {
        val out: MutableList<Event?> = ArrayList<Event?>()
        for (e in events) {
            val converted = convert(e)
            if (converted != null) {
                out.add(converted)
            }
        }
        return out
    }
}
