/*
 * getLogger wraps the java.util.logging logger named after the class's full name in a private
 * adapter. The adapter maps the levels: verbose to FINEST, debug to FINE, info to INFO, warn to
 * WARNING and error to SEVERE. A static logger for Log itself backs the static error method.
 */
package fm.liveswitch;

import java.util.logging.Level;

/**
 * Hands log messages on to java.util.logging.
 */
public class Log
{
	private static ILog __log = getLogger(Log.class);

	public static ILog getLogger(Class<?> type)
	{
		return new JavaLogger(java.util.logging.Logger.getLogger(type.getName()));
	}

	public static void error(String message, Exception ex)
	{
		__log.error(message, ex);
	}

	private static class JavaLogger implements ILog
	{
		private java.util.logging.Logger __logger;

		JavaLogger(java.util.logging.Logger logger)
		{
			__logger = logger;
		}

		private void log(Level level, String tag, String message, Exception ex)
		{
			// Checking the level first skips building the tagged text when it would be discarded.
			// Tag "ws" and message "open" are logged as "[ws] open", and a null tag logs the
			// message as it is.
			if (__logger.isLoggable(level))
			{
				__logger.log(level, tag == null ? message : StringExtensions.concat("[", tag, "] ", message), ex);
			}
		}

		/**
		 * Debug counts as enabled when FINE is loggable, verbose when FINEST is, matching the
		 * levels the methods below log at.
		 */
		public boolean getIsDebugEnabled() { return __logger.isLoggable(Level.FINE); }
		public boolean getIsVerboseEnabled() { return __logger.isLoggable(Level.FINEST); }
		public void verbose(String message) { log(Level.FINEST, null, message, null); }
		public void debug(String message) { log(Level.FINE, null, message, null); }
		public void debug(String tag, String message) { log(Level.FINE, tag, message, null); }
		public void info(String message) { log(Level.INFO, null, message, null); }
		public void info(String tag, String message) { log(Level.INFO, tag, message, null); }
		public void warn(String message) { log(Level.WARNING, null, message, null); }
		public void warn(String tag, String message) { log(Level.WARNING, tag, message, null); }
		public void warn(String tag, String message, Exception ex) { log(Level.WARNING, tag, message, ex); }
		public void error(String message) { log(Level.SEVERE, null, message, null); }
		public void error(String message, Exception ex) { log(Level.SEVERE, null, message, ex); }
		public void error(String tag, String message, Exception ex) { log(Level.SEVERE, tag, message, ex); }
	}
}
