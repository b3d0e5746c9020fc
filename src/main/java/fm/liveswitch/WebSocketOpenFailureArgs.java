/*
 * Failure args passed to the open failure callback when the handshake fails.
 */
package fm.liveswitch;

public class WebSocketOpenFailureArgs extends WebSocketFailureArgs
{
	public WebSocketOpenFailureArgs(WebSocketStatusCode statusCode, Exception exception)
	{
		super(statusCode, exception);
	}
}
