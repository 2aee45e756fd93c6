package apdu.describe;

/** Elapsed time in milliseconds. */
public interface Clock
{
    long getElapsedTime();
}
