/*
 * Builds key frame request packets and wraps received buffers as such packets. The public
 * constructors take _bufferOverhead bytes, from the supplied factory or from DataBuffer.allocate,
 * then write version 0, the KeyFrameRequest type and the stream id through the base class.
 * parseBuffer wraps an existing buffer and writes nothing to it.
 */
package fm.liveswitch;

class WssKeyFrameRequest extends WssPacket {
    DataBuffer getBuffer() {
        return super.getBuffer();
    }

    public static WssKeyFrameRequest parseBuffer(DataBuffer buffer) {
        return new WssKeyFrameRequest(buffer);
    }

    void setBuffer(DataBuffer value) {
        super.setBuffer(value);
    }

    private static int _bufferOverhead = 2;

    private WssKeyFrameRequest(DataBuffer buffer) {
        this.setBuffer(buffer);
    }

    public WssKeyFrameRequest(int streamId) {
        this(streamId, null);
    }

    public WssKeyFrameRequest(int streamId, IFunction1<Integer, DataBuffer> getDataBuffer) {
        this.setBuffer(getDataBuffer == null ? DataBuffer.allocate(_bufferOverhead) : getDataBuffer.invoke(_bufferOverhead));
        super.setVersion(0);
        super.setPacketType(WssPacketType.KeyFrameRequest);
        super.setStreamId(streamId);
    }
}
