/*
 * Converts directions to SDP words and tests whether a direction sends or receives. getDirection
 * rebuilds a direction from two flags.
 */
package fm.liveswitch;

public class StreamDirectionHelper
{
	/**
	 * Indexed by the StreamDirection ordinal, so this order must follow the enum's order.
	 */
	private static final String[] __words = new String[] { "sendrecv", "sendonly", "recvonly", "inactive" };

	/**
	 * Gets the SDP word for a direction.
	 */
	public static String directionToString(StreamDirection direction)
	{
		// For example, SendOnly has ordinal 1, which gives "sendonly".
		return __words[direction.ordinal()];
	}

	/**
	 * Gets whether the SDP direction word receives nothing ("sendonly" or "inactive").
	 */
	public static boolean isReceiveDisabled(String direction)
	{
		return Global.equals(direction, "sendonly") || Global.equals(direction, "inactive");
	}

	public static boolean canSend(StreamDirection direction)
	{
		// A null direction neither sends nor receives.
		return direction == StreamDirection.SendReceive || direction == StreamDirection.SendOnly;
	}

	public static boolean canReceive(StreamDirection direction)
	{
		return direction == StreamDirection.SendReceive || direction == StreamDirection.ReceiveOnly;
	}

	public static StreamDirection getDirection(boolean send, boolean receive)
	{
		// For example, send true and receive false give SendOnly, and both false give Inactive.
		return send ? (receive ? StreamDirection.SendReceive : StreamDirection.SendOnly) : (receive ? StreamDirection.ReceiveOnly : StreamDirection.Inactive);
	}
}
