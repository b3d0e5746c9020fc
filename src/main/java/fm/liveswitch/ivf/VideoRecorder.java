package fm.liveswitch.ivf;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import fm.liveswitch.ILog;
import fm.liveswitch.IntegerExtensions;
import fm.liveswitch.Log;
import fm.liveswitch.StringExtensions;
import fm.liveswitch.VideoBuffer;

/**
 * Records VP8 frames into an IVF file: a 32-byte header, then each frame behind a 12-byte header.
 * Numbers are little-endian.
 */
public class VideoRecorder
{
	private static ILog __log = Log.getLogger(VideoRecorder.class);

	private String __path;
	private String _openPath;
	private RandomAccessFile __file;
	private int __frameCount;

	public VideoRecorder(String path)
	{
		__path = path;
	}

	public boolean getOpened()
	{
		return __file != null;
	}

	/**
	 * Gets the path of the open file, which differs from the path given when that file exists.
	 */
	public String getOpenPath()
	{
		return _openPath;
	}

	/**
	 * Opens a new file and writes its header; an existing file is never overwritten.
	 */
	public void open()
	{
		try
		{
			File file = new File(__path);
			int dot = __path.lastIndexOf('.') > __path.lastIndexOf(File.separatorChar) ? __path.lastIndexOf('.') : __path.length();
			for (int i = 1; !file.createNewFile(); i++)
			{
				file = new File(StringExtensions.concat(__path.substring(0, dot), "-", IntegerExtensions.toString(i), __path.substring(dot)));
			}
			__file = new RandomAccessFile(file, "rw");
			_openPath = file.getPath();
			__frameCount = 0;
			byte[] header = new byte[32];
			System.arraycopy(new byte[] { 'D', 'K', 'I', 'F', 0, 0, 32, 0, 'V', 'P', '8', '0' }, 0, header, 0, 12);
			writeLittleEndian(header, 16, 90000, 4);
			writeLittleEndian(header, 20, 1, 4);
			__file.write(header);
		}
		catch (IOException ex)
		{
			__log.error(StringExtensions.concat("Could not open IVF file ", __path, "."), ex);
			__file = null;
		}
	}

	/**
	 * Writes a frame with its timestamp (90 kHz); false when the frame can't be recorded, as a
	 * first frame that is not a VP8 key frame can't.
	 */
	public boolean write(VideoBuffer buffer, long timestamp)
	{
		byte[] data = buffer.getDataBuffer().toBytes();
		boolean keyFrame = data.length >= 10 && (data[0] & 1) == 0 && (data[3] & 0xFF) == 0x9D && data[4] == 0x01 && data[5] == 0x2A;
		if (__file == null || (__frameCount == 0 && !keyFrame))
		{
			return false;
		}
		try
		{
			if (__frameCount == 0)
			{
				byte[] size = new byte[4];
				writeLittleEndian(size, 0, buffer.getWidth() > 0 ? buffer.getWidth() : (data[6] & 0xFF) | (data[7] & 0x3F) << 8, 2);
				writeLittleEndian(size, 2, buffer.getHeight() > 0 ? buffer.getHeight() : (data[8] & 0xFF) | (data[9] & 0x3F) << 8, 2);
				__file.seek(12);
				__file.write(size);
				__file.seek(__file.length());
			}
			byte[] header = new byte[12];
			writeLittleEndian(header, 0, data.length, 4);
			writeLittleEndian(header, 4, timestamp, 8);
			__file.write(header);
			__file.write(data);
			__frameCount++;
			return true;
		}
		catch (IOException ex)
		{
			__log.error("Could not write to IVF file.", ex);
			return false;
		}
	}

	/**
	 * Writes the frame count into the header and closes the file.
	 */
	public void close()
	{
		if (__file != null)
		{
			try
			{
				byte[] count = new byte[4];
				writeLittleEndian(count, 0, __frameCount, 4);
				__file.seek(24);
				__file.write(count);
				__file.close();
			}
			catch (IOException ex)
			{
				__log.error("Could not close IVF file.", ex);
			}
			__file = null;
		}
	}

	private static void writeLittleEndian(byte[] bytes, int index, long value, int count)
	{
		for (int i = 0; i < count; i++)
		{
			bytes[index + i] = (byte)(value >> (8 * i));
		}
	}
}
