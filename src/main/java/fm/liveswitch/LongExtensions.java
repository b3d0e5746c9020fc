/*
 * Converts a long to its decimal text.
 */
package fm.liveswitch;

public class LongExtensions
{
	public static String toString(long value)
	{
		return String.valueOf(value);
	}
}
