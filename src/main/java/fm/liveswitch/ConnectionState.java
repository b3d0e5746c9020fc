package fm.liveswitch;

/**
 * The state of a connection; the assigned value is the byte sent on the wire.
 */
public enum ConnectionState
{
	New(1),
	Connecting(2),
	Connected(3),
	Failing(4),
	Failed(5),
	Closing(6),
	Closed(7);

	private final int value;

	private ConnectionState(int value)
	{
		this.value = value;
	}

	public int getAssignedValue()
	{
		return value;
	}

	public static ConnectionState getByAssignedValue(int value)
	{
		for (ConnectionState state : values())
		{
			if (state.value == value)
			{
				return state;
			}
		}
		return null;
	}
}
