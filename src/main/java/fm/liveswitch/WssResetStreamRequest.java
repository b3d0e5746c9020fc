/*
 * Builds a two-byte reset request holding only the shared header and a stream id, where id 0 means
 * reset every stream. parseBuffer wraps received bytes without checking them.
 */
package fm.liveswitch;

class WssResetStreamRequest extends WssPacket
{
	private static int _bufferOverhead = 2;

	private WssResetStreamRequest(DataBuffer buffer)
	{
		super.setBuffer(buffer);
	}

	public WssResetStreamRequest(int streamId)
	{
		this(streamId, null);
	}

	public WssResetStreamRequest(int streamId, IFunction1<Integer, DataBuffer> dataBufferGetter)
	{
		super.setBuffer(dataBufferGetter == null ? DataBuffer.allocate(_bufferOverhead) : dataBufferGetter.invoke(_bufferOverhead));
		super.setVersion(0);
		super.setPacketType(WssPacketType.ResetStreamRequest);
		super.setStreamId(streamId);
	}

	public boolean getAllStreams()
	{
		return getStreamId() == 0;
	}

	DataBuffer getBuffer()
	{
		return super.getBuffer();
	}

	public static WssResetStreamRequest parseBuffer(DataBuffer buffer)
	{
		return new WssResetStreamRequest(buffer);
	}

	public void setAllStreams(boolean value)
	{
		// Passing false leaves the current id unchanged.
		if (value)
			super.setStreamId(0);
	}

	void setBuffer(DataBuffer value)
	{
		super.setBuffer(value);
	}
}
