/*
 * Converts an int to its decimal text.
 */
package fm.liveswitch;

public class IntegerExtensions
{
	public static String toString(int value)
	{
		return String.valueOf(value);
	}
}
