/*
 * Returns the tick rate: 10,000 ticks per millisecond, so one tick is 100 ns.
 */
package fm.liveswitch;

public class Constants
{
	public static long getTicksPerMillisecond()
	{
		return 10000;
	}
}
