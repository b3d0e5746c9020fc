/*
 * Builds and reads a 3-byte WSS STUN request packet. Its transaction ID is a 16-bit field at
 * offset 1, written after the version and packet type.
 */
package fm.liveswitch;

class WssStunRequest extends WssPacket {
	@Override
	DataBuffer getBuffer() {
		return super.getBuffer();
	}

	public int getTransactionId() {
		return getBuffer().read16(1);
	}

	public static WssStunRequest parseBuffer(DataBuffer buffer) {
		return new WssStunRequest(buffer);
	}

	@Override
	void setBuffer(DataBuffer value) {
		super.setBuffer(value);
	}

	public void setTransactionId(int value) {
		// 65535 is the largest value a 16-bit field holds, so larger IDs throw a RuntimeException
		// wrapping an Exception instead of being truncated.
		if (value > _maxTransactionId)
			throw new RuntimeException(new Exception(StringExtensions.concat("Invalid TransactionId ", IntegerExtensions.toString(value))));
		getBuffer().write16(value, 1);
	}

	private static int _bufferOverhead = 3;

	public static int _maxTransactionId = 65535;

	private WssStunRequest(DataBuffer buffer) {
		setBuffer(buffer);
	}

	public WssStunRequest(int transactionId) {
		this(transactionId, null);
	}

	/**
	 * With a getter, the 3-byte buffer comes from it; otherwise a new one is allocated.
	 */
	public WssStunRequest(int transactionId, IFunction1<Integer, DataBuffer> dataBufferGetter) {
		if (dataBufferGetter == null) {
			setBuffer(DataBuffer.allocate(_bufferOverhead));
		}
		else {
			setBuffer(dataBufferGetter.invoke(_bufferOverhead));
		}

		super.setVersion(0);
		super.setPacketType(WssPacketType.StunRequest);
		setTransactionId(transactionId);
	}
}
