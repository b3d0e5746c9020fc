/*
 * A logger with verbose, debug, info, warn and error levels, each with overloads taking a tag or
 * an exception. The two flags report whether debug and verbose output is enabled.
 */
package fm.liveswitch;

public interface ILog
{
	boolean getIsDebugEnabled();

	boolean getIsVerboseEnabled();

	void verbose(String message);

	void debug(String message);

	void debug(String tag, String message);

	void info(String message);

	void info(String tag, String message);

	void warn(String message);

	void warn(String tag, String message);

	void warn(String tag, String message, Exception ex);

	void error(String message);

	void error(String message, Exception ex);

	void error(String tag, String message, Exception ex);
}
