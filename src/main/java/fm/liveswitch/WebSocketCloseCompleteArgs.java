/*
 * Carries the status code a close ended with; it stays Normal unless set.
 */
package fm.liveswitch;

public class WebSocketCloseCompleteArgs
{
	private WebSocketStatusCode _statusCode = WebSocketStatusCode.Normal;

	public WebSocketStatusCode getStatusCode()
	{
		return _statusCode;
	}

	public void setStatusCode(WebSocketStatusCode value)
	{
		_statusCode = value;
	}
}
