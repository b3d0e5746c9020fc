/*
 * Holds an error code with a description and the exception, if any. The exception constructor
 * takes the description from the exception's message, or null when no exception is given.
 */
package fm.liveswitch;

public class Error
{
	private ErrorCode _code;
	private String _description;
	private Exception _exception;

	public ErrorCode getCode()
	{
		return _code;
	}

	public String getDescription()
	{
		return _description;
	}

	public Exception getException()
	{
		return _exception;
	}

	public Error(ErrorCode code, String description)
	{
		_code = code;
		_description = description;
	}

	public Error(ErrorCode code, Exception exception)
	{
		this(code, exception == null ? null : exception.getMessage());
		_exception = exception;
	}
}
