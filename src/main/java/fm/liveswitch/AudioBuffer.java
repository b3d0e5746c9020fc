/*
 * An audio media buffer: a data buffer paired with an audio format.
 */
package fm.liveswitch;

public class AudioBuffer extends MediaBuffer
{
	public AudioBuffer(DataBuffer dataBuffer, AudioFormat format)
	{
		super(dataBuffer, format);
	}
}
