/*
 * A media format with a channel count added; getOpusName returns the format name used for Opus.
 */
package fm.liveswitch;

public class AudioFormat extends MediaFormat
{
	private int _channelCount;

	public int getChannelCount()
	{
		return _channelCount;
	}

	public static String getOpusName()
	{
		return "opus";
	}

	public AudioFormat(String name, int clockRate, int channelCount)
	{
		super(name, clockRate);
		_channelCount = channelCount;
	}
}
