package fm.liveswitch;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for local media (capture devices and encoders): the caller raises encoded audio and
 * video frames through it, and it counts the key frame requests that reach it as the video input.
 */
public class LocalMedia implements IVideoOutput
{
	private long __synchronizationSource = new Random().nextInt() & 0x7FFFFFFFL;
	private AtomicInteger __keyFrameRequestCount = new AtomicInteger();
	private CopyOnWriteArrayList<IAction1<AudioFrame>> __onAudioFrame = new CopyOnWriteArrayList<IAction1<AudioFrame>>();
	private CopyOnWriteArrayList<IAction1<VideoFrame>> __onRaiseFrame = new CopyOnWriteArrayList<IAction1<VideoFrame>>();

	public void addOnAudioFrame(IAction1<AudioFrame> value)
	{
		__onAudioFrame.add(value);
	}

	public void raiseAudioFrame(AudioFrame frame)
	{
		for (IAction1<AudioFrame> action : __onAudioFrame)
		{
			action.invoke(frame);
		}
	}

	public void raiseVideoFrame(VideoFrame frame)
	{
		for (IAction1<VideoFrame> action : __onRaiseFrame)
		{
			action.invoke(frame);
		}
	}

	/**
	 * Gets how many key frames were asked of the encoder.
	 */
	public int getKeyFrameRequestCount()
	{
		return __keyFrameRequestCount.get();
	}

	public long getOutputSynchronizationSource()
	{
		return __synchronizationSource;
	}

	public void addOnRaiseFrame(IAction1<VideoFrame> value)
	{
		__onRaiseFrame.add(value);
	}

	public void removeOnRaiseFrame(IAction1<VideoFrame> value)
	{
		__onRaiseFrame.remove(value);
	}

	public void processControlFrames(MediaControlFrame[] controlFrames)
	{
		for (MediaControlFrame controlFrame : controlFrames)
		{
			if (controlFrame instanceof FirControlFrame || controlFrame instanceof PliControlFrame || controlFrame instanceof LrrControlFrame)
			{
				__keyFrameRequestCount.incrementAndGet();
			}
		}
	}
}
