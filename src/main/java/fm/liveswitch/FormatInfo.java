/*
 * Holds a format's name, clock rate and channel count; the two-argument constructor leaves the
 * channel count at 0.
 */
package fm.liveswitch;

public class FormatInfo
{
	private String _name;
	private int _clockRate;
	private int _channelCount;

	public String getName() { return _name; }
	public int getClockRate() { return _clockRate; }
	public int getChannelCount() { return _channelCount; }

	public FormatInfo(String name, int clockRate)
	{
		this(name, clockRate, 0);
	}

	public FormatInfo(String name, int clockRate, int channelCount)
	{
		_name = name;
		_clockRate = clockRate;
		_channelCount = channelCount;
	}
}
