/*
 * A video format, with the VP8 name and a name and clock rate passed on to MediaFormat.
 */
package fm.liveswitch;

public class VideoFormat extends MediaFormat
{
	public static String getVp8Name()
	{
		return "VP8";
	}

	public VideoFormat(String name, int clockRate)
	{
		super(name, clockRate);
	}
}
