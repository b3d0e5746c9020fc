/*
 * Lists the WSS packet kinds with their assigned values 1 to 10, and maps a value back to its kind
 * through a map filled once when the enum loads.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum WssPacketType 
{
    WssMediaPacket(1),
    ChangeMediaParametersRequest(2),
    KeyFrameRequest(3),
    StunRequest(4),
    StunResponse(5),
    ResetStreamRequest(6),
    StreamStateUpdate(7),
    SignallingMessage(8),
    ConnectionStateUpdate(9),
    ChangeMediaParametersResponse(10);

	private final int value;
	private WssPacketType(int value)
	{
		this.value = value;
	}
	
	public int getAssignedValue()
	{
		return value;
	}
   
	private static final Map<Integer, WssPacketType> lookup = new HashMap<Integer, WssPacketType>();
	static 
	{
		for (WssPacketType s : EnumSet.allOf(WssPacketType.class)) 
		{
			lookup.put(s.getAssignedValue(), s);
		}
		 
	}

	// NOTE:     WssWebsocket Assigned Value   = Console/Byte Value + 1.
	public static WssPacketType getByAssignedValue(int value)
	{
		// HashMap.get returns null for any value outside 1 to 10.
		return lookup.get(value);	
	}
}
