/*
 * An immutable pair of width and height, set once by the constructor.
 */
package fm.liveswitch;

public class Size
{
	private int _width;
	private int _height;

	public int getWidth()
	{
		return _width;
	}

	public int getHeight()
	{
		return _height;
	}

	public Size(int width, int height)
	{
		_width = width;
		_height = height;
	}
}
