/*
 * Encodes and decodes a packet that carries a connection state and a UTF-8 connection id. The
 * constructor sizes the buffer to fit the id, sets version 0, the packet type and stream id 0
 * through the base packet, then writes the state and the id. parseBuffer wraps an existing buffer,
 * and the getters decode fields from it on every call.
 */
package fm.liveswitch;

// Layout: byte 2 holds the state, byte 3 the connection id length, the id bytes follow from byte 4.
class WssConnectionStateUpdate extends WssPacket {
    DataBuffer getBuffer() {
        return super.getBuffer();
    }
    public String getConnectionId() {
        // The stored byte length of the id decides how many bytes from offset 4 onward are
        // decoded.
        int connectionIdLength = getBuffer().read8(3);
        String connectionId = Utf8.decode(getBuffer().subset(4, connectionIdLength));
        return connectionId;
    }
    public ConnectionState getState() {
        return ConnectionState.getByAssignedValue(getBuffer().read8(2));
    }
    public static WssConnectionStateUpdate parseBuffer(DataBuffer buffer) {
        return new WssConnectionStateUpdate(buffer);
    }
    void setBuffer(DataBuffer value) {
        super.setBuffer(value);
    }
    /**
     * Writes into the current buffer without resizing it, so the buffer must already hold 4 plus
     * the encoded id length bytes.
     */
    private void setConnectionId(String value) {
        byte[] connectionId = Utf8.encode(value);
        int connectionIdLength = ArrayExtensions.getLength(connectionId);
        getBuffer().write8(connectionIdLength, 3);
        getBuffer().writeBytes(connectionId, 4);
    }
    public void setState(ConnectionState value) {
        int state = value.getAssignedValue();
        getBuffer().write8(state, 2);
    }

    private static int _bufferOverheadMinimal = 4;

    private WssConnectionStateUpdate(DataBuffer buffer) {
        setBuffer(buffer);
    }

    public WssConnectionStateUpdate(String connectionId, ConnectionState state) {
        this(connectionId, state, null);
    }
    public WssConnectionStateUpdate(String connectionId, ConnectionState state, IFunction1<Integer, DataBuffer> dataBufferGetter) {
        byte[] connectionIdBuffer = Utf8.encode(connectionId);
        int connectionIdLength = ArrayExtensions.getLength(connectionIdBuffer);

        // For example, an id of 5 ASCII characters encodes to 5 bytes, giving a 9-byte buffer.
        int bufferSize = _bufferOverheadMinimal + connectionIdLength;
        DataBuffer dataBuffer = (dataBufferGetter == null) ? DataBuffer.allocate(bufferSize) : dataBufferGetter.invoke(bufferSize);
        setBuffer(dataBuffer);

        super.setVersion(0);
        super.setPacketType(WssPacketType.ConnectionStateUpdate);
        super.setStreamId(0);
        setState(state);
        getBuffer().write8(connectionIdLength, 3);
        getBuffer().writeBytes(connectionIdBuffer, 4);
    }
}
