/*
 * Holds the callback that WebSocket.close runs once the close has ended, together with its status.
 */
package fm.liveswitch;

public class WebSocketCloseArgs
{
	private IAction1<WebSocketCloseCompleteArgs> _onComplete;

	public IAction1<WebSocketCloseCompleteArgs> getOnComplete()
	{
		return _onComplete;
	}

	public void setOnComplete(IAction1<WebSocketCloseCompleteArgs> value)
	{
		_onComplete = value;
	}
}
