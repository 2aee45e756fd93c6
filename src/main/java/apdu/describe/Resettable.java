package apdu.describe;

/**
 * Implemented by objects that can be set back to their initial state.
 */
public interface Resettable
{
    void reset();
}
