/*
 * Failure args for a connection that ends after opening without close having been called.
 */
package fm.liveswitch;

public class WebSocketStreamFailureArgs extends WebSocketFailureArgs
{
	public WebSocketStreamFailureArgs(WebSocketStatusCode statusCode, Exception exception)
	{
		super(statusCode, exception);
	}
}
