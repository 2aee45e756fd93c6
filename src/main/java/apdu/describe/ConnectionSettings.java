package apdu.describe;

/** What the SDK's reader connections report to: the statistics event sink. */
public interface ConnectionSettings
{
    EventSink getEventSink();

    /**
     * Gives the same sink as [getEventSink], so implementers write only that one.
     */
    default EventSink eventSink()
    {
        return getEventSink();
    }
}
