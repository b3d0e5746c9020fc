/*
 * Converts a boolean to its text, true or false.
 */
package fm.liveswitch;

public class BooleanExtensions
{
	public static String toString(boolean value)
	{
		return String.valueOf(value);
	}
}
