/*
 * Builds and reads a 3-byte WSS packet that carries a stream ID and a ConnectionState. The state's
 * assigned value sits in the byte at offset 2.
 */
package fm.liveswitch;

class WssStreamStateUpdate extends WssPacket {
	@Override
	DataBuffer getBuffer() {
		return super.getBuffer();
	}

	public ConnectionState getState() {
		// Maps the raw byte back through ConnectionState.getByAssignedValue, the inverse of
		// setState.
		return ConnectionState.getByAssignedValue(getBuffer().read8(2));
	}

	/**
	 * Wraps the given buffer as-is, without checking its packet type or length.
	 */
	public static WssStreamStateUpdate parseBuffer(DataBuffer buffer) {
		return new WssStreamStateUpdate(buffer);
	}

	@Override
	void setBuffer(DataBuffer value) {
		super.setBuffer(value);
	}

	public void setState(ConnectionState value) {
		int assignedValue = value.getAssignedValue();
		getBuffer().write8(assignedValue, 2);
	}

	private static int _bufferOverhead = 3;

	private WssStreamStateUpdate(DataBuffer buffer) {
		setBuffer(buffer);
	}

	public WssStreamStateUpdate(int streamId, ConnectionState state) {
		this(streamId, state, null);
	}

	public WssStreamStateUpdate(int streamId, ConnectionState state, IFunction1<Integer, DataBuffer> dataBufferGetter) {
		if (dataBufferGetter == null) {
			setBuffer(DataBuffer.allocate(_bufferOverhead));
		}
		else {
			setBuffer(dataBufferGetter.invoke(_bufferOverhead));
		}

		super.setVersion(0);
		super.setPacketType(WssPacketType.StreamStateUpdate);
		super.setStreamId(streamId);
		setState(state);
	}
}
