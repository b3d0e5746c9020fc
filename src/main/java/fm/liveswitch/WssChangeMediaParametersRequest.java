/*
 * Reads and writes a media-parameter change request as fixed positions in the DataBuffer held by
 * the base packet: width and height as 16-bit values at bytes 2 and 4, and frame rate as an 8-bit
 * value at byte 6. A 20-bit bitrate, a 2-bit enable code and a 2-bit mute code are all read at
 * byte 7, with second arguments 4, 2 and 0. A zero in any field means no change.
 */
package fm.liveswitch;

class WssChangeMediaParametersRequest extends WssPacket {
    public int getBitrate() {
        return getBuffer().read20(7, 4);
    }

    public boolean getBitrateChangeRequest() {
        // Because zero means no change, a bitrate of 0 can never be requested as a value.
        return getBitrate() != 0;
    }

    DataBuffer getBuffer() {
        return super.getBuffer();
    }

    public boolean getDisableRequested() {
        return getEnableCode() == 2;
    }

    public boolean getEnableChangeRequest() {
        return getEnableCode() != 0;
    }

    // 0 = no change, 1 = enable, 2 = disable
    private int getEnableCode() {
        return getBuffer().read2(7, 2);
    }

    public boolean getEnableRequested() {
        return getEnableCode() == 1;
    }

    public int getFrameRate() {
        return getBuffer().read8(6);
    }

    public boolean getFrameRateChangeRequest() {
        return getFrameRate() != 0;
    }

    public int getHeight() {
        return getBuffer().read16(4);
    }

    public boolean getHeightChangeRequest() {
        return getHeight() != 0;
    }

    public boolean getMuteChangeRequest() {
        return getMuteCode() != 0;
    }

    // 0 = no change, 1 = mute, 2 = unmute
    private int getMuteCode() {
        return getBuffer().read2(7, 0);
    }

    public boolean getMuteRequested() {
        return getMuteCode() == 1;
    }

    public boolean getUnmuteRequested() {
        return getMuteCode() == 2;
    }

    public int getWidth() {
        return getBuffer().read16(2);
    }

    public boolean getWidthChangeRequest() {
        return getWidth() != 0;
    }

    public static WssChangeMediaParametersRequest parseBuffer(DataBuffer buffer) {
        // Wraps the given buffer as-is; each getter reads from it on every call.
        return new WssChangeMediaParametersRequest(buffer);
    }

    public void setBitrate(int value) {
        getBuffer().write20(value, 7, 4);
    }

    void setBuffer(DataBuffer value) {
        super.setBuffer(value);
    }

    /**
     * Passing false writes code 1, so it actively requests enabling rather than clearing the
     * field.
     */
    public void setDisableRequested(boolean value) {
        if (value) {
            setEnableCode(2);
        }
        else {
            setEnableCode(1);
        }
    }

    private void setEnableCode(int value) {
        getBuffer().write2(value, 7, 2);
    }

    public void setEnableRequested(boolean value) {
        if (value) {
            setEnableCode(1);
        }
        else {
            setEnableCode(2);
        }
    }

    public void setFrameRate(int value) {
        getBuffer().write8(value, 6);
    }

    public void setHeight(int value) {
        getBuffer().write16(value, 4);
    }

    private void setMuteCode(int value) {
        getBuffer().write2(value, 7, 0);
    }

    /**
     * Passing false writes unmute code 2 rather than the no-change code 0.
     */
    public void setMuteRequested(boolean value) {
        if (value) {
            setMuteCode(1);
        }
        else {
            setMuteCode(2);
        }
    }

    public void setUnmuteRequested(boolean value) {
        // Passing false does nothing, so any mute code already stored stays in place.
        if (value) {
            setMuteCode(2);
        }
    }

    public void setWidth(int value) {
        getBuffer().write16(value, 2);
    }

    private static int _bufferOverhead;

    static {
        // The size in bytes of every buffer that a new request allocates or asks the getter for.
        _bufferOverhead = 10;
    }

    private WssChangeMediaParametersRequest(DataBuffer buffer) {
        setBuffer(buffer);
    }

    WssChangeMediaParametersRequest(int streamId) {
        this(streamId, null);
    }

    WssChangeMediaParametersRequest(int streamId, IFunction1<Integer, DataBuffer> dataBufferGetter) {
        // A supplied getter is called with the 10-byte size; otherwise a fresh buffer of that size
        // is allocated.
        setBuffer(dataBufferGetter == null ? DataBuffer.allocate(_bufferOverhead) : dataBufferGetter.invoke(_bufferOverhead));

        super.setVersion(0);
        super.setPacketType(WssPacketType.ChangeMediaParametersRequest);

        super.setStreamId(streamId);

        // Zeroing every field makes all the change-request getters report false, whatever bytes
        // the buffer held, until a setter runs.
        setFrameRate(0);
        setBitrate(0);
        setWidth(0);
        setHeight(0);
        setEnableCode(0);
        setMuteCode(0);
    }
}
