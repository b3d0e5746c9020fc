package fm.liveswitch;

public abstract class StreamBase
{
	private StreamType _type;
	private boolean _useWssForMedia;

	public StreamType getType()
	{
		return _type;
	}

	/**
	 * Gets or sets whether the stream's media goes over a WebSocket instead of WebRTC.
	 */
	public boolean getUseWssForMedia()
	{
		return _useWssForMedia;
	}

	public void setUseWssForMedia(boolean value)
	{
		_useWssForMedia = value;
	}

	protected StreamBase(StreamType type)
	{
		_type = type;
	}
}
