/*
 * Base of every WSS packet type: it holds the raw buffer and reads and writes the shared header in
 * place. The header is a 4-bit version at bit offset 0 and a 4-bit packet type at bit offset 4 of
 * byte 0, then a one-byte stream id at byte 1. parse reads the type nibble and hands the buffer to
 * the matching subclass's parseBuffer. release frees the buffer when one is set.
 */
package fm.liveswitch;

class WssPacket 
{	
	private DataBuffer __buffer;
	DataBuffer getBuffer()
	{
		return __buffer;
	}
	void setBuffer(DataBuffer value)
	{
		__buffer = value;
	}

	public WssPacketType getPacketType()
    {
		// The nibble stores the assigned value minus one, so ResetStreamRequest, assigned 6, is
		// stored as 5.
		int packetType = __buffer.read4(0, 4) + 1;
		return WssPacketType.getByAssignedValue(packetType);
    }
	public void setPacketType(WssPacketType value)
    {
		int packetType = value.getAssignedValue();
		packetType--;
		__buffer.write4(packetType, 0, 4);
    }

	public int getStreamId()
    {
		return __buffer.read8(1);
    }    
	public void setStreamId(int value)
    {
		// The id must fit the single byte at offset 1.
		if(value > 255)
		{
			throw new RuntimeException(new Exception("Invalid StreamId of " + IntegerExtensions.toString(value)));
		}
		if (Global.equals(getPacketType(), WssPacketType.StunRequest) && Global.equals(getPacketType(), WssPacketType.StunResponse))
		{
			throw new RuntimeException(new Exception("Cannot set Stream Id on  WSS Stun Request/Response packets."));
		}
		__buffer.write8(value, 1);
    }

	public int getVersion()
	{
		return __buffer.read4(0, 0); 
	}
	public void setVersion(int value)
	{
		__buffer.write4(value, 0, 0);
	}
   
    public static WssPacket parse(DataBuffer buffer)
    {
		// Decodes the type the same way as getPacketType, but on the raw buffer before any packet
		// object exists.
		WssPacketType packetType = WssPacketType.getByAssignedValue(buffer.read4(0, 4) + 1);
		if (packetType == WssPacketType.WssMediaPacket)
		{
			return WssMediaPacket.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.ChangeMediaParametersRequest)
		{
			return WssChangeMediaParametersRequest.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.KeyFrameRequest)
		{
			return WssKeyFrameRequest.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.StunRequest)
		{
			return WssStunRequest.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.StunResponse)
		{
			return WssStunResponse.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.ResetStreamRequest)
		{
			return WssResetStreamRequest.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.StreamStateUpdate)
		{
			return WssStreamStateUpdate.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.SignallingMessage)
		{
			return WssSignallingMessage.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.ConnectionStateUpdate)
		{
			return WssConnectionStateUpdate.parseBuffer(buffer);
		}
		if (packetType == WssPacketType.ChangeMediaParametersResponse)
		{
			return WssChangeMediaParametersResponse.parseBuffer(buffer);
		}

		throw new RuntimeException(new Exception(StringExtensions.format("WssPacketType {0} does not have a WssPacket subsclass associated with it", packetType.toString())));
    }

	/**
	 * Does nothing when no buffer was ever set.
	 */
	public void release() 
	{
		DataBuffer buff = getBuffer();
		if (buff != null)
		{
			buff.free();
		}
	}
}
