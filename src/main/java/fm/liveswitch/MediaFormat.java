/*
 * Base of media formats: a name, a clock rate, and a packetized flag that is true until set
 * otherwise.
 */
package fm.liveswitch;

public abstract class MediaFormat
{
	private String _name;
	private int _clockRate;
	private boolean _isPacketized = true;

	public String getName() { return _name; }
	public int getClockRate() { return _clockRate; }
	public boolean getIsPacketized() { return _isPacketized; }
	public void setIsPacketized(boolean value) { _isPacketized = value; }

	protected MediaFormat(String name, int clockRate)
	{
		_name = name;
		_clockRate = clockRate;
	}
}
