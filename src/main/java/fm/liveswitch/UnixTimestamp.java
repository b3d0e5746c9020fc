/*
 * Gives the current Unix time in milliseconds from the system clock.
 */
package fm.liveswitch;

public class UnixTimestamp
{
	public static long getUtcNowMillis()
	{
		return System.currentTimeMillis();
	}
}
