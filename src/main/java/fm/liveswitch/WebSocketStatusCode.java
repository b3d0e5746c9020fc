package fm.liveswitch;

public enum WebSocketStatusCode
{
	Normal(1000),
	GoingAway(1001),
	ProtocolError(1002),
	Abnormal(1006),
	PolicyViolation(1008),
	ServerError(1011);

	private final int value;

	private WebSocketStatusCode(int value)
	{
		this.value = value;
	}

	public int getAssignedValue()
	{
		return value;
	}

	/**
	 * Gets the status of a close code; a code not listed here counts as Abnormal.
	 */
	public static WebSocketStatusCode getByAssignedValue(int value)
	{
		for (WebSocketStatusCode code : values())
		{
			if (code.value == value)
			{
				return code;
			}
		}
		return Abnormal;
	}
}
