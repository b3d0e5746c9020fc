package fm.liveswitch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An audio or video stream: local media sends on it (so it can send), remote media receives from
 * it (so it can receive).
 */
public abstract class MediaStream<TFrame extends MediaFrame<?>> extends Stream
{
	private LocalMedia _localMedia;
	private RemoteMedia _remoteMedia;
	private boolean _inputMuted;
	private int _maxSendBitrate;
	private MediaFormat _inputFormat;
	private CopyOnWriteArrayList<IAction1<TFrame>> __onProcessedFrame = new CopyOnWriteArrayList<IAction1<TFrame>>();

	public LocalMedia getLocalMedia() { return _localMedia; }
	public RemoteMedia getRemoteMedia() { return _remoteMedia; }
	public boolean getInputMuted() { return _inputMuted; }
	public void setInputMuted(boolean value) { _inputMuted = value; }

	/**
	 * Gets or sets the maximum send bitrate in kbps, or 0 for none.
	 */
	public int getMaxSendBitrate() { return _maxSendBitrate; }
	public void setMaxSendBitrate(int value) { _maxSendBitrate = value; }
	public MediaFormat getInputFormat() { return _inputFormat; }

	/**
	 * Sets the format in which the stream takes its local frames.
	 */
	public Future<Object> changeInputFormat(MediaFormat format, boolean force)
	{
		Promise<Object> promise = new Promise<Object>();
		if (force || _inputFormat == null || !Global.equals(_inputFormat.getName(), format.getName()))
		{
			_inputFormat = format;
		}
		promise.resolve(_inputFormat);
		return promise;
	}

	/**
	 * Adds a handler of the frames that leave the stream towards the other side.
	 */
	public void addOnProcessedFrame(IAction1<TFrame> value)
	{
		if (value != null)
		{
			__onProcessedFrame.add(value);
		}
	}

	public void removeOnProcessedFrame(IAction1<TFrame> value)
	{
		__onProcessedFrame.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onProcessedFrame, ((IActionDelegate1<TFrame>)value).getId()) : value);
	}

	/**
	 * Sends a local frame on, while the stream's direction sends.
	 */
	protected void processFrame(TFrame frame)
	{
		if (StreamDirectionHelper.canSend(getDirection()))
		{
			for (IAction1<TFrame> action : __onProcessedFrame)
			{
				action.invoke(frame);
			}
		}
	}

	/**
	 * Hands a frame received from the other side on to the remote media.
	 */
	public abstract void receiveFrame(TFrame frame);

	protected MediaStream(StreamType type, LocalMedia localMedia, RemoteMedia remoteMedia)
	{
		super(type, StreamDirectionHelper.getDirection(localMedia != null, remoteMedia != null));
		_localMedia = localMedia;
		_remoteMedia = remoteMedia;
	}
}
