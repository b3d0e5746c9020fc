package fm.liveswitch.vp8;

import fm.liveswitch.VideoFormat;

/**
 * The VP8 video format: 90 kHz clock.
 */
public class Format extends VideoFormat
{
	public Format()
	{
		super(VideoFormat.getVp8Name(), 90000);
	}
}
