package fm.liveswitch;

public class NoWebSocketMediaServersAvailableEventArgs
{
	private int _backoff;

	/**
	 * Gets the milliseconds until the next request for a WebSocket Media Server.
	 */
	public int getBackoff()
	{
		return _backoff;
	}

	public NoWebSocketMediaServersAvailableEventArgs(int backoff)
	{
		_backoff = backoff;
	}
}
