package fm.liveswitch;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A video stream. Its input is the local media; as a video output it hands on the frames it
 * receives, and the control frames that a sink sends back leave through its control-frame event.
 */
public class VideoStream extends MediaStream<VideoFrame> implements IVideoStream, IVideoOutput
{
	private long __synchronizationSource = new Random().nextInt() & 0x7FFFFFFFL;
	private CopyOnWriteArrayList<IAction1<VideoFrame>> __onRaiseFrame = new CopyOnWriteArrayList<IAction1<VideoFrame>>();
	private CopyOnWriteArrayList<IAction1<MediaControlFrame[]>> __onRaiseControlFrames = new CopyOnWriteArrayList<IAction1<MediaControlFrame[]>>();

	public IVideoOutput getInput()
	{
		return getLocalMedia();
	}

	/**
	 * Asks the input for a key frame.
	 */
	public void raiseKeyFrameRequest(long[] synchronizationSources)
	{
		IVideoOutput input = getInput();
		if (input != null)
		{
			input.processControlFrames(new MediaControlFrame[] { new FirControlFrame() });
		}
	}

	public void addOnRaiseControlFrames(IAction1<MediaControlFrame[]> value)
	{
		if (value != null)
		{
			__onRaiseControlFrames.add(value);
		}
	}

	public void removeOnRaiseControlFrames(IAction1<MediaControlFrame[]> value)
	{
		__onRaiseControlFrames.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onRaiseControlFrames, ((IActionDelegate1<MediaControlFrame[]>)value).getId()) : value);
	}

	public long getOutputSynchronizationSource()
	{
		return __synchronizationSource;
	}

	public void addOnRaiseFrame(IAction1<VideoFrame> value)
	{
		if (value != null)
		{
			__onRaiseFrame.add(value);
		}
	}

	public void removeOnRaiseFrame(IAction1<VideoFrame> value)
	{
		__onRaiseFrame.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onRaiseFrame, ((IActionDelegate1<VideoFrame>)value).getId()) : value);
	}

	/**
	 * Raises the control frames that a sink of this stream sends back.
	 */
	public void processControlFrames(MediaControlFrame[] controlFrames)
	{
		for (IAction1<MediaControlFrame[]> action : __onRaiseControlFrames)
		{
			action.invoke(controlFrames);
		}
	}

	public void receiveFrame(VideoFrame frame)
	{
		RemoteMedia remoteMedia = getRemoteMedia();
		if (remoteMedia != null)
		{
			remoteMedia.receiveVideoFrame(frame);
		}
		for (IAction1<VideoFrame> action : __onRaiseFrame)
		{
			action.invoke(frame);
		}
	}

	public VideoStream(LocalMedia localMedia)
	{
		this(localMedia, null);
	}

	public VideoStream(LocalMedia localMedia, RemoteMedia remoteMedia)
	{
		super(StreamType.Video, localMedia, remoteMedia);
		if (localMedia != null)
		{
			localMedia.addOnRaiseFrame(frame -> processFrame(frame));
		}
	}
}
