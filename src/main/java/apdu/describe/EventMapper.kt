package apdu.describe

interface EventMapper {
    fun filter(events: Iterable<Event>) : Iterable<Event>
}
