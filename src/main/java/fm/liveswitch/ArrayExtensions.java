/*
 * Static helpers that return the length of byte and object arrays.
 */
package fm.liveswitch;

public class ArrayExtensions
{
	public static int getLength(byte[] array)
	{
		return array.length;
	}

	public static int getLength(Object[] array)
	{
		return array.length;
	}
}
