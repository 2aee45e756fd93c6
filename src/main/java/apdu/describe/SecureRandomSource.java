/*
 * Fills caller buffers from a java.security.SecureRandom and lets callers add seed bytes taken
 * from a slice of an array.
 */
package apdu.describe;

import java.security.SecureRandom;

public class SecureRandomSource extends RandomBase
{
    private SecureRandom random;

    public SecureRandomSource()
    {
        random = new SecureRandom();
    }

    @Override
    public void generateRandom(byte[] rdm, short offset, short len) throws CardException
    {
        // Random bytes go into a temporary array of len bytes and are then copied into rdm
        // starting at offset. A negative len throws NegativeArraySizeException.
        byte[] java_rdm = new byte[len];
        random.nextBytes(java_rdm);
        for (int i = 0, j = offset; i < len; i++, j++)
        {
            rdm[j] = java_rdm[i];
        }
    }

    @Override
    public void seedRandom(byte[] seed, short offset, short len)
    {
        int end = offset + len;

        byte[] newSeed = new byte[len];
        int i = 0;
        for (int j = offset; j < end; i++, j++)
        {
            newSeed[i] = seed[j];
        }
        // On a SecureRandom, setSeed adds to the existing seed rather than replacing it.
        random.setSeed(newSeed);
    }

}
