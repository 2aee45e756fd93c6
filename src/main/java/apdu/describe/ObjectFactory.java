package apdu.describe;

public class ObjectFactory
{
	public static ObjectHandle newObject(byte authLevel, Object value, short options)
	{
		ErrorReporter.report((short) 27265);
		return null;
	}
	
}
