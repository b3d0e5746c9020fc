package fm.liveswitch;

public abstract class MediaFrame<TBuffer extends MediaBuffer>
{
	private TBuffer _buffer;
	private long _timestamp;
	private long _systemTimestamp = ManagedStopwatch.getTimestamp();
	private long _synchronizationSource = -1;
	private String _rtpStreamId;

	public TBuffer getBuffer() { return _buffer; }

	/**
	 * Gets the last buffer of the frame; a frame here holds one.
	 */
	public TBuffer getLastBuffer() { return _buffer; }

	/**
	 * Gets or sets the media timestamp, in clock rate units.
	 */
	public long getTimestamp() { return _timestamp; }
	public void setTimestamp(long value) { _timestamp = value; }

	/**
	 * Gets or sets the system timestamp, in ticks (ManagedStopwatch) from when the frame was made.
	 */
	public long getSystemTimestamp() { return _systemTimestamp; }
	public void setSystemTimestamp(long value) { _systemTimestamp = value; }
	public long getSynchronizationSource() { return _synchronizationSource; }
	public void setSynchronizationSource(long value) { _synchronizationSource = value; }
	public String getRtpStreamId() { return _rtpStreamId; }
	public void setRtpStreamId(String value) { _rtpStreamId = value; }

	protected MediaFrame(TBuffer buffer)
	{
		_buffer = buffer;
	}
}
