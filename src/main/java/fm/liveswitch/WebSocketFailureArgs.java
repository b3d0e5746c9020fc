/*
 * Base of the open and stream failure args, carrying the status code and exception given at
 * construction, which cannot be changed afterwards.
 */
package fm.liveswitch;

public abstract class WebSocketFailureArgs
{
	private WebSocketStatusCode _statusCode;
	private Exception _exception;

	public WebSocketStatusCode getStatusCode()
	{
		return _statusCode;
	}

	public Exception getException()
	{
		return _exception;
	}

	protected WebSocketFailureArgs(WebSocketStatusCode statusCode, Exception exception)
	{
		_statusCode = statusCode;
		_exception = exception;
	}
}
