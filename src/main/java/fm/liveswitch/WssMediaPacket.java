/*
 * Builds and reads WSS media packets in one flat buffer: after the shared header bytes 0 and 1
 * come a 32-bit timestamp at byte 2, the payload start index at byte 6, an optional 14-bit width
 * and height at bytes 7 and 9, and a 24-bit payload length just before the payload. The
 * constructor sizes the buffer and writes the header, then the resolution, then the payload. That
 * order matters because the payload setters read the index that setResolution writes. parseBuffer
 * wraps received bytes, and the getters decode them only when called.
 */
package fm.liveswitch;

class WssMediaPacket extends WssPacket
{
	private static int _bufferOverheadNominal = 10;
	private static int _resolutionOverhead = 4;	
	
	private WssMediaPacket(DataBuffer buffer)
	{
		super.setBuffer(buffer);
	}

	public WssMediaPacket(byte[] payload, int streamId, long timestamp)
	{
		this(payload, streamId, timestamp, -1, -1, null);
	}

	public WssMediaPacket(byte[] payload, int streamId, long timestamp, int width, int height)
	{
		this(payload, streamId, timestamp, width, height, null);
	}

	public WssMediaPacket(byte[] payload, int streamId, long timestamp, int width, int height, IFunction1<Integer, DataBuffer> dataBufferGetter)
	{
		int payloadLen = ArrayExtensions.getLength(payload);
		// Example: a 100-byte payload without a resolution needs 110 bytes, and with one it needs
		// 114, the four extra bytes holding width and height.
		int bufferSize = payloadLen + (width == -1 ? 0 : _resolutionOverhead) + _bufferOverheadNominal;

		if (dataBufferGetter == null)
		{
			super.setBuffer(DataBuffer.allocate(bufferSize));
		}
		else
		{
			super.setBuffer(dataBufferGetter.invoke(bufferSize));
			getInternalBuffer().tryKeep();
		}

		super.setVersion(0);
		super.setPacketType(WssPacketType.WssMediaPacket);
		super.setStreamId(streamId);

		setTimestamp(timestamp);
		// A width of -1 marks an unsized packet, such as audio; the payload index becomes 10 in
		// that case, or 14 with a resolution.
		setResolution(width > -1 ? new Size(width, height) : null);
		setPayloadBytes(payload);
	}

	DataBuffer getBuffer()
	{
		return super.getBuffer();
	}

	public DataBuffer getInternalBuffer()
	{
		return getBuffer();
	}

	public DataBuffer getPayload()
	{
		DataBuffer buffer = getBuffer();
		int bufferLen = buffer.getLength();
		if (bufferLen < 7)
		{
			throw new RuntimeException(new Exception("WssMediaPacket buffer is too short to contain a payload header."));
		}
		// Byte 6 holds the offset where the payload starts, and the three bytes before that offset
		// hold its length.
		int payloadIndex = buffer.read8(6);
		if (payloadIndex < 3 || payloadIndex > bufferLen)
		{
			throw new RuntimeException(new Exception("Invalid WssMediaPacket payload index of " + IntegerExtensions.toString(payloadIndex)));
		}
		int payloadLen = buffer.read24(payloadIndex - 3);
		if (payloadLen < 0 || payloadLen > bufferLen - payloadIndex)
		{
			throw new RuntimeException(new Exception("Invalid WssMediaPacket payload length of " + IntegerExtensions.toString(payloadLen)));
		}
		return buffer.subset(payloadIndex, payloadLen);
	}

	public Size getResolution()
	{
		int payloadIndex = getBuffer().read8(6);

		// An index of 10 means no resolution block was written; nonzero first two bits at byte 7
		// are also read as no resolution.
		if (payloadIndex == _bufferOverheadNominal || getBuffer().read2(7, 0) != 0)
		{
			return null;
		}

		int width = getBuffer().read14(7, 2);
		int height = getBuffer().read14(9, 2);

		return new Size(width, height);
	}

	public long getTimestamp()
	{
		return getBuffer().read32(2);
	}

	public static WssMediaPacket parseBuffer(DataBuffer buffer)
	{
		return new WssMediaPacket(buffer);
	}

	void setBuffer(DataBuffer value)
	{
		super.setBuffer(value);
	}

	public void setPayload(DataBuffer value)
	{
		int payloadIndex = getBuffer().read8(6);
		// Copies the bytes first, then records their length in the three bytes that end just
		// before the payload index.
		getBuffer().write(value, payloadIndex);
		getBuffer().write24(value.getLength(), payloadIndex - 3);
	}

	public void setPayloadBytes(byte[] value)
	{
		int payloadIndex = getBuffer().read8(6);
		getBuffer().writeBytes(value, payloadIndex);
		getBuffer().write24(ArrayExtensions.getLength(value), payloadIndex - 3);
	}

	private void setResolution(Size value)
	{
		if (value == null)
		{
			getBuffer().write8(_bufferOverheadNominal, 6);
		}
		else
		{
			getBuffer().write8(_bufferOverheadNominal + _resolutionOverhead, 6);
			getBuffer().write2(0, 7, 0);
			getBuffer().write14(value.getWidth(), 7, 2);
			getBuffer().write2(0, 9, 0);
			getBuffer().write14(value.getHeight(), 9, 2);
		}
	}

	public void setTimestamp(long value)
	{
		getBuffer().write32(value, 2);
	}
}
