/*
 * Object creation here only raises status word 27265 through StatusWordException.throwIt and then
 * returns null.
 */
package apdu.describe;

public class ObjectFactory
{
	public static ObjectHandle newObject(byte authLevel, Object value, short options)
	{
		StatusWordException.throwIt((short) 27265);
		return null;
	}
	
}
