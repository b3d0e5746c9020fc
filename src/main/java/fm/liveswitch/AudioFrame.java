package fm.liveswitch;

public class AudioFrame extends MediaFrame<AudioBuffer>
{
	private long _duration;

	/**
	 * Gets the duration in milliseconds, or -1 when unknown.
	 */
	public long getDuration()
	{
		return _duration;
	}

	public AudioFrame(long duration, AudioBuffer buffer)
	{
		super(buffer);
		_duration = duration;
	}
}
