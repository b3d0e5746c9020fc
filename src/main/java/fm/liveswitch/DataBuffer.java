/*
 * Every offset is relative to the view's start index. subset makes views over the same array, so a
 * write through one view shows in all of them, while toBytes returns a copy. The keep count is a
 * simple hold counter. Big-endian byte reads and bit-field reads share that addressing, and each
 * has a matching write.
 */
package fm.liveswitch;

/**
 * A view on a byte array: big-endian reads and writes at a byte index, bit fields that start a
 * number of bits below the top bit of a byte, and a keep count.
 */
public class DataBuffer
{
	private byte[] __data;
	private int __index;
	private int __length;
	/**
	 * Starts at 1, the creator's hold. tryKeep succeeds only while the count is positive, and free
	 * lowers it but never below 0, so once it reaches 0 it cannot be kept again.
	 */
	private int __keepCount = 1;

	private DataBuffer(byte[] data, int index, int length)
	{
		__data = data;
		__index = index;
		__length = length;
	}

	public static DataBuffer allocate(int length)
	{
		return new DataBuffer(new byte[length], 0, length);
	}

	public static DataBuffer fromBytes(byte[] data)
	{
		return new DataBuffer(data, 0, data.length);
	}

	public int getLength()
	{
		return __length;
	}

	public byte[] toBytes()
	{
		byte[] bytes = new byte[__length];
		System.arraycopy(__data, __index, bytes, 0, __length);
		return bytes;
	}

	/**
	 * A view on the same bytes.
	 */
	public DataBuffer subset(int offset, int length)
	{
		// For a buffer of length 10, subset(8, 3) throws because 8 + 3 > 10.
		if (offset < 0 || length < 0 || offset + length > __length)
		{
			throw new RuntimeException(new Exception(StringExtensions.format("Subset {0}+{1} is outside a buffer of length {2}.", offset, length, __length)));
		}
		// Offsets add to the current index, so subset(2, 5).subset(1, 2) starts at index 3 of the
		// original view.
		return new DataBuffer(__data, __index + offset, length);
	}

	public void write(DataBuffer buffer, int offset)
	{
		writeBytes(buffer.toBytes(), offset);
	}

	public void writeBytes(byte[] bytes, int offset)
	{
		// Copies the whole array, starting offset bytes into the view.
		System.arraycopy(bytes, 0, __data, __index + offset, bytes.length);
	}

	public synchronized boolean tryKeep()
	{
		if (__keepCount <= 0)
		{
			return false;
		}
		__keepCount++;
		return true;
	}

	public synchronized void free()
	{
		if (__keepCount > 0)
		{
			__keepCount--;
		}
	}

	private long read(int index, int count)
	{
		long value = 0;
		for (int i = 0; i < count; i++)
		{
			// Masking with 0xFF stops sign extension: without it, byte 0x9D would turn negative.
			// Bytes 01 02 give 0x0102 = 258.
			value = (value << 8) | (__data[__index + index + i] & 0xFF);
		}
		return value;
	}

	private void write(long value, int index, int count)
	{
		// Fills from the last byte back, taking the low 8 bits each time, so bits above count
		// bytes are dropped: write16(0x12345, i) stores 23 45.
		for (int i = count - 1; i >= 0; i--)
		{
			__data[__index + index + i] = (byte)value;
			value >>= 8;
		}
	}

	public int read8(int index) { return (int)read(index, 1); }
	public int read16(int index) { return (int)read(index, 2); }
	public int read24(int index) { return (int)read(index, 3); }
	/**
	 * Returns a long, so values above 2^31 - 1 stay positive.
	 */
	public long read32(int index) { return read(index, 4); }
	public void write8(int value, int index) { write(value, index, 1); }
	public void write16(int value, int index) { write(value, index, 2); }
	public void write24(int value, int index) { write(value, index, 3); }
	public void write32(long value, int index) { write(value, index, 4); }

	/**
	 * Reads count bits that start bitOffset bits below the top bit of the byte at index.
	 */
	private int readBits(int index, int bitOffset, int count)
	{
		int value = 0;
		// Bit i of the field sits in byte i/8 at bit 7 - i%8, so a field may cross bytes: read4(0,
		// 6) on AB CD takes 1 1 from the first byte and 1 1 from the second, giving 15.
		for (int i = bitOffset; i < bitOffset + count; i++)
		{
			int bit = (__data[__index + index + i / 8] >> (7 - i % 8)) & 1;
			value = (value << 1) | bit;
		}
		return value;
	}

	private void writeBits(int value, int index, int bitOffset, int count)
	{
		// Walks from the field's last bit back, writing value's low bit each time. Masks keep the
		// other bits of each byte, and only the low count bits of value are written.
		for (int i = bitOffset + count - 1; i >= bitOffset; i--)
		{
			int position = __index + index + i / 8;
			int mask = 1 << (7 - i % 8);
			__data[position] = (byte)((value & 1) != 0 ? __data[position] | mask : __data[position] & ~mask);
			value >>= 1;
		}
	}

	public int read2(int index, int bitOffset) { return readBits(index, bitOffset, 2); }
	public int read4(int index, int bitOffset) { return readBits(index, bitOffset, 4); }
	public int read14(int index, int bitOffset) { return readBits(index, bitOffset, 14); }
	public int read20(int index, int bitOffset) { return readBits(index, bitOffset, 20); }
	public void write2(int value, int index, int bitOffset) { writeBits(value, index, bitOffset, 2); }
	public void write4(int value, int index, int bitOffset) { writeBits(value, index, bitOffset, 4); }
	public void write14(int value, int index, int bitOffset) { writeBits(value, index, bitOffset, 14); }
	public void write20(int value, int index, int bitOffset) { writeBits(value, index, bitOffset, 20); }
}
