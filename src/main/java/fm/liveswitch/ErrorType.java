package fm.liveswitch;

/**
 * Error codes that a gateway answer carries (see Message.isError).
 */
public class ErrorType
{
	public static int getServerNoWebSocketMediaServersAvailable()
	{
		return 30501;
	}

	public static int getWebSocketServiceForbidden()
	{
		return 30502;
	}
}
