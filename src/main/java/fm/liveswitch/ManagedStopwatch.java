package fm.liveswitch;

public class ManagedStopwatch
{
	/**
	 * Gets a monotonic timestamp in ticks (see Constants.getTicksPerMillisecond).
	 */
	public static long getTimestamp()
	{
		return System.nanoTime() / 100;
	}
}
