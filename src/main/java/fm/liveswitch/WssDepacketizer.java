/*
 * Wraps raw message bytes in a DataBuffer and parses them as a WssPacket.
 */
package fm.liveswitch;

class WssDepacketizer {
    public WssPacket processBytes(byte[] bytes) {
        return WssPacket.parse(DataBuffer.fromBytes(bytes));
    }

    public WssDepacketizer() {}
}
