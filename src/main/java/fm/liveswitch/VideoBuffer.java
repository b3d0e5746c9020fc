package fm.liveswitch;

public class VideoBuffer extends MediaBuffer
{
	private int _width;
	private int _height;

	/**
	 * Gets the width, or -1 when unknown.
	 */
	public int getWidth() { return _width; }

	/**
	 * Gets the height, or -1 when unknown.
	 */
	public int getHeight() { return _height; }

	public VideoBuffer(int width, int height, DataBuffer dataBuffer, VideoFormat format)
	{
		super(dataBuffer, format);
		_width = width;
		_height = height;
	}
}
