package fm.liveswitch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for remote media (decoders and renderers): it keeps the frames it receives so a caller
 * can see them.
 */
public class RemoteMedia
{
	private CopyOnWriteArrayList<AudioFrame> __audioFrames = new CopyOnWriteArrayList<AudioFrame>();
	private CopyOnWriteArrayList<VideoFrame> __videoFrames = new CopyOnWriteArrayList<VideoFrame>();

	public void receiveAudioFrame(AudioFrame frame)
	{
		__audioFrames.add(frame);
	}

	public void receiveVideoFrame(VideoFrame frame)
	{
		__videoFrames.add(frame);
	}

	public AudioFrame[] getAudioFrames()
	{
		return __audioFrames.toArray(new AudioFrame[0]);
	}

	public VideoFrame[] getVideoFrames()
	{
		return __videoFrames.toArray(new VideoFrame[0]);
	}
}
