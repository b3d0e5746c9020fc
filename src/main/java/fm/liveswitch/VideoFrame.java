/*
 * A media frame that carries VideoBuffer instances, passed to MediaFrame.
 */
package fm.liveswitch;

public class VideoFrame extends MediaFrame<VideoBuffer>
{
	public VideoFrame(VideoBuffer buffer)
	{
		super(buffer);
	}
}
