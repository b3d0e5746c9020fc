package fm.liveswitch;

/**
 * A stream with its direction capabilities, its local and remote directions, and the effective
 * direction that both allow.
 */
public abstract class Stream extends StreamBase
{
	private StreamDirection _directionCapabilities;
	private StreamDirection _localDirection;
	private StreamDirection _remoteDirection;

	public StreamDirection getDirectionCapabilities() { return _directionCapabilities; }
	public StreamDirection getLocalDirection() { return _localDirection; }
	public void setLocalDirection(StreamDirection value) { _localDirection = value; }

	/**
	 * Gets or sets the direction of the other side, or null while it is unknown.
	 */
	public StreamDirection getRemoteDirection() { return _remoteDirection; }
	public void setRemoteDirection(StreamDirection value) { _remoteDirection = value; }

	/**
	 * Gets the effective direction: the local direction, less what the remote direction rules out.
	 */
	public StreamDirection getDirection()
	{
		StreamDirection remote = _remoteDirection;
		boolean send = StreamDirectionHelper.canSend(_localDirection) && (remote == null || StreamDirectionHelper.canReceive(remote));
		boolean receive = StreamDirectionHelper.canReceive(_localDirection) && (remote == null || StreamDirectionHelper.canSend(remote));
		return StreamDirectionHelper.getDirection(send, receive);
	}

	public boolean getIsCapableOfSending()
	{
		return StreamDirectionHelper.canSend(_directionCapabilities);
	}

	public boolean getIsCapableOfReceiving()
	{
		return StreamDirectionHelper.canReceive(_directionCapabilities);
	}

	/**
	 * Gets whether the other side sends on this stream.
	 */
	public boolean getRemoteSend()
	{
		return _remoteDirection != null && StreamDirectionHelper.canSend(_remoteDirection);
	}

	protected Stream(StreamType type, StreamDirection directionCapabilities)
	{
		super(type);
		_directionCapabilities = directionCapabilities;
		_localDirection = directionCapabilities;
	}
}
