package fm.liveswitch;

/**
 * A source of video frames that a sink takes frames from and sends control frames back to.
 */
public interface IVideoOutput
{
	long getOutputSynchronizationSource();

	void addOnRaiseFrame(IAction1<VideoFrame> value);

	void removeOnRaiseFrame(IAction1<VideoFrame> value);

	void processControlFrames(MediaControlFrame[] controlFrames);
}
