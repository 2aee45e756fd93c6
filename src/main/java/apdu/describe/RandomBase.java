package apdu.describe;

/** A source of random bytes (Java Card style). */
public abstract class RandomBase
{
    /**
     * Fills buffer from offset for length bytes; may refuse with CardException.
     */
    public abstract void generateRandom(byte[] buffer, short offset, short length) throws CardException;

    public abstract void seedRandom(byte[] seed, short offset, short length);
}
