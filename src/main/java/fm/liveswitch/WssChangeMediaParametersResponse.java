/*
 * Builds or wraps a change-media-parameters response packet. The public constructor sizes a
 * two-byte buffer, taken from a caller-supplied allocator when one is given, and stamps version 0,
 * the packet type and the stream id through the base packet. parseBuffer wraps an existing buffer
 * without checking it.
 */
package fm.liveswitch;

class WssChangeMediaParametersResponse extends WssPacket {
    DataBuffer getBuffer() {
        return super.getBuffer();
    }
    public static WssChangeMediaParametersResponse parseBuffer(DataBuffer buffer) {
        return new WssChangeMediaParametersResponse(buffer);
    }
    void setBuffer(DataBuffer value) {
        super.setBuffer(value);
    }

    private static int _bufferOverhead = 2;

    private WssChangeMediaParametersResponse(DataBuffer buffer) {
        setBuffer(buffer);
    }

    public WssChangeMediaParametersResponse(int streamId) {
        this(streamId, null);
    }
    public WssChangeMediaParametersResponse(int streamId, IFunction1<Integer, DataBuffer> dataBufferGetter) {
        // A non-null getter is called with the required size, 2, and its buffer is used as
        // returned.
        DataBuffer dataBuffer = (dataBufferGetter == null) ? DataBuffer.allocate(_bufferOverhead) : dataBufferGetter.invoke(_bufferOverhead);
        setBuffer(dataBuffer);

        super.setVersion(0);
        super.setPacketType(WssPacketType.ChangeMediaParametersResponse);
        super.setStreamId(streamId);
    }
}
