package fm.liveswitch.opus;

import fm.liveswitch.AudioFormat;

/**
 * The Opus audio format: 48 kHz, two channels.
 */
public class Format extends AudioFormat
{
	public Format()
	{
		super(AudioFormat.getOpusName(), 48000, 2);
	}
}
