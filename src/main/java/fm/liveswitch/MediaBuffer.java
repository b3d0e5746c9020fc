/*
 * Base of media buffers such as AudioBuffer: pairs a data buffer with the format of its bytes.
 */
package fm.liveswitch;

public abstract class MediaBuffer
{
	private DataBuffer _dataBuffer;
	private MediaFormat _format;

	public DataBuffer getDataBuffer() { return _dataBuffer; }
	public MediaFormat getFormat() { return _format; }

	protected MediaBuffer(DataBuffer dataBuffer, MediaFormat format)
	{
		_dataBuffer = dataBuffer;
		_format = format;
	}
}
