/*
 * Wraps a JSON signalling Message in a WSS packet. The constructor UTF-8 encodes the message,
 * sizes a buffer as payload plus a 5-byte header, and writes version, packet type and payload.
 * getMessage reverses this by reading the 24-bit length at offset 2 and decoding the bytes from
 * offset 5.
 */
package fm.liveswitch;

class WssSignallingMessage extends WssPacket {
	@Override
	DataBuffer getBuffer() {
		return super.getBuffer();
	}

	public DataBuffer getInternalBuffer() {
		return getBuffer();
	}

	public Message getMessage() {
		if (getPayload() == null) {
			return null;
		}
		return Message.fromJson(Utf8.decode(getPayload()));
	}

	public DataBuffer getPayload() {
		// The length is a 24-bit field, so it can describe payloads of up to 16,777,215 bytes.
		int length = getBuffer().read24(_payloadLengthIndex);
		return getBuffer().subset(_payloadIndex, length);
	}

	public static WssSignallingMessage parseBuffer(DataBuffer buffer) {
		return new WssSignallingMessage(buffer);
	}

	@Override
	void setBuffer(DataBuffer value) {
		super.setBuffer(value);
	}

	public void setPayload(DataBuffer value) {
		getBuffer().write(value, _payloadIndex);
		getBuffer().write24(value.getLength(), _payloadLengthIndex);
	}

	public void setPayloadBytes(byte[] value) {
		getBuffer().writeBytes(value, _payloadIndex);
		getBuffer().write24(ArrayExtensions.getLength(value), _payloadLengthIndex);
	}

	private static int _bufferOverheadNominal = 5;

	private static int _payloadIndex;

	static {
		_payloadIndex = 5;
	}

	private static int _payloadLengthIndex;

	static {
		_payloadLengthIndex = 2;
	}

	private WssSignallingMessage(DataBuffer buffer) {
		setBuffer(buffer);
	}

	public WssSignallingMessage(Message message) {
		this(message, null);
	}

	public WssSignallingMessage(Message message, IFunction1<Integer, DataBuffer> dataBufferGetter) {
		byte[] payload = Utf8.encode(message.toJson());
		// For a 10-byte JSON payload the buffer is 15 bytes, with the length at offsets 2-4 and
		// the payload at offsets 5-14.
		int bufferLength = ArrayExtensions.getLength(payload) + _bufferOverheadNominal;
		if (dataBufferGetter == null) {
			setBuffer(DataBuffer.allocate(bufferLength));
		}
		else {
			setBuffer(dataBufferGetter.invoke(bufferLength));
			// Only a buffer obtained from the getter is passed to tryKeep; a freshly allocated one
			// is not.
			getBuffer().tryKeep();
		}

		super.setVersion(0);
		super.setPacketType(WssPacketType.SignallingMessage);
		setPayloadBytes(payload);
	}
}
