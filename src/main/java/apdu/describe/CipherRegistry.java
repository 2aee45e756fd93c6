/*
 * Builds two shuffled lists of string ciphers on first use and passes each transform to the cipher
 * picked by a char index. Each public call runs initialize first. That method fills the lists once
 * and shuffles both with a Random seeded from seed, so which cipher an index selects depends on
 * the seed at that moment. Any failure, including an index past the end of a list, yields an empty
 * string. Every result is interned.
 */
package apdu.describe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class CipherRegistry
{
	// true while the cipher lists have not been built yet
	public static boolean notInitialized = true;
	private static ArrayList<OneCharCipher>  oneCharCiphers;
	private static ArrayList<TwoCharCipher> twoCharCiphers;
	private static int seed = 121;
	
	private static synchronized void initialize()
	{
		if (notInitialized)
		{
			// The flag is cleared before the lists are filled, so later calls skip the build. The
			// method is synchronized so two threads cannot build the lists at the same time.
			notInitialized = false;
			oneCharCiphers = new ArrayList<OneCharCipher>(7);
			twoCharCiphers = new ArrayList<TwoCharCipher>(4);
			
			oneCharCiphers.add(new XorCipher());
			oneCharCiphers.add(new OffsetSubtractCipher());
			oneCharCiphers.add(new CharMapCipher());
				
			oneCharCiphers.add(new ReverseShiftCipher());
								
			oneCharCiphers.add(new RotationCipher());
			oneCharCiphers.add(new TripleOffsetCipher());			
			
			twoCharCiphers.add(new BaseSwapCipher());
			twoCharCiphers.add(new PairSwapCipher());
			twoCharCiphers.add(new ChunkCipher());
			twoCharCiphers.add(new PairAddCipher());
			// Both shuffles use a fresh Random with the same seed, so the order is repeatable for
			// a given seed. A setSeed call after the first transform does not reshuffle unless
			// notInitialized is set back to true.
			Collections.shuffle(oneCharCiphers, new Random(seed));
			Collections.shuffle(twoCharCiphers, new Random(seed));
		}
	}
	
	private static String transformOneChar(String input, char offset, char cipherKey)
	{
		initialize();
		try
		{
			// cipherKey indexes the shuffled list, which holds 6 entries (0 to 5). An index of 6
			// or more throws, and the catch turns that into an empty string.
			return oneCharCiphers.get((int)cipherKey).transform(input, offset);
		}
		catch (Exception ex)
		{
			return "";
		}
	}

	public static void setSeed(int _seed)
	{
		// Seeds above 128 or below 0 fall back to 0. For example, 200 becomes 0 and 64 stays 64.
		seed = _seed > 128 || _seed < 0 ? 0 : _seed;
	}
	
	private static String transformTwoCharTable(String input, char offset, char key, char tableIndex)
	{
		initialize();
		try
		{
			return twoCharCiphers.get((int)tableIndex).transformPair(input,  offset,  key);
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	
	public static String transformWithTable(String input, char offset, char key, char tableIndex)
	{
		return transformTwoCharTable(input, offset, key, tableIndex).intern();
	}
	
	public static String transformWithChars(String input, char offset, char cipherKey)
	{
		return transformOneChar(input, offset, cipherKey).intern();
	}
}
